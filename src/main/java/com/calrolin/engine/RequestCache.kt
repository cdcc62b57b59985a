package com.calrolin.engine

import com.calrolin.model.WorkspaceConfig

/**
 * In-memory cache of per-request send history. Nothing here persists.
 *
 * Bounded three ways: at most [maxPerRequest] newest entries per request, at most [maxGlobal]
 * merged global rows, and at most [maxBytes] total measured payload (response body, binary
 * response bytes and resolved request body).
 */
class RequestCache(
    maxPerRequest: Int = WorkspaceConfig.DEFAULT_REQUEST_HISTORY_MAX,
    maxGlobal: Int = WorkspaceConfig.DEFAULT_GLOBAL_HISTORY_MAX,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {
    /** The per-request cap. */
    @Volatile
    var maxPerRequest: Int = maxPerRequest
        private set

    /** The cap on merged global rows. */
    @Volatile
    var maxGlobal: Int = maxGlobal
        private set

    /** Newest first. */
    private val entries = ArrayList<Retained>()

    private var retainedBytes = 0L

    private val lock = Any()

    /** Record a finished send, then trim the retained window back to its bounds. */
    fun add(requestId: String, entry: HistoryEntry) {
        synchronized(lock) {
            // The weight is computed once and stored, so a removal subtracts exactly what was
            // added.
            val retained = Retained(requestId, entry, weigh(entry))
            // Index 0 keeps the list newest first, which both trims below rely on.
            entries.add(0, retained)
            retainedBytes += retained.weight
            var seen = 0
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                val candidate = iterator.next()
                // Counting starts at the newest entry, so with maxPerRequest 5 a sixth send for
                // the same id drops that id's oldest entry.
                if (candidate.requestId == requestId && ++seen > maxPerRequest) {
                    iterator.remove()
                    retainedBytes -= candidate.weight
                }
            }
            // The oldest rows of any request go first; one entry always stays, so a single
            // oversized entry is kept.
            while (retainedBytes > maxBytes && entries.size > 1) {
                retainedBytes -= entries.removeAt(entries.lastIndex).weight
            }
        }
    }

    /**
     * Move retained history from [oldId] to [newId]. Overflow from the combined set is trimmed by
     * the same per-request cap as [add].
     */
    fun reassign(oldId: String, newId: String) {
        if (oldId == newId) return
        synchronized(lock) {
            var seen = 0
            val iterator = entries.listIterator()
            while (iterator.hasNext()) {
                val candidate = iterator.next()
                // Both ids share one count, so only the newest maxPerRequest of the merged set
                // survive.
                if (candidate.requestId != oldId && candidate.requestId != newId) continue
                if (++seen > maxPerRequest) {
                    iterator.remove()
                    retainedBytes -= candidate.weight
                } else if (candidate.requestId == oldId) {
                    // Retained is immutable, so the row is replaced in place to keep its position.
                    iterator.set(Retained(newId, candidate.entry, candidate.weight))
                }
            }
        }
    }

    /** This request's cached entries, newest first. */
    fun getHistory(requestId: String): List<HistoryEntry> = synchronized(lock) {
        entries.asSequence().filter { it.requestId == requestId }.map { it.entry }.toList()
    }

    /** The merged, newest-first global window, capped at [maxGlobal] rows. */
    fun getGlobalHistory(): List<HistoryEntry> = synchronized(lock) {
        // maxGlobal caps only what is returned; storage itself is bounded by bytes and the
        // per-request cap.
        entries.take(maxGlobal).map { it.entry }
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
            retainedBytes = 0
        }
    }

    /** Reset with new caps and an empty window. */
    fun reset(maxPerRequest: Int, maxGlobal: Int) {
        synchronized(lock) {
            // synchronized is reentrant, so clear() can take the same lock again here.
            clear()
            this.maxPerRequest = maxPerRequest
            this.maxGlobal = maxGlobal
        }
    }

    private fun weigh(entry: HistoryEntry): Long {
        // Strings are weighed by char length, binary bodies by byte count.
        val responseBytes = entry.response.body.length.toLong() + (entry.response.binaryBytes?.size ?: 0).toLong()
        val resolvedBytes = entry.resolved.body?.length?.toLong() ?: 0L
        return responseBytes + resolvedBytes
    }

    private class Retained(
        val requestId: String,
        val entry: HistoryEntry,
        val weight: Long,
    )

    companion object {
        /**
         * 32 MiB, which is 33,554,432.
         */
        const val DEFAULT_MAX_BYTES: Long = 32L * 1024 * 1024
    }
}
