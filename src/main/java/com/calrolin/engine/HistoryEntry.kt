/*
 * Holds an HttpResponse with its ResolvedRequest and a millisecond timestamp.
 */
package com.calrolin.engine

/**
 * If timestamp is omitted, it is set to the wall-clock time in epoch milliseconds when the entry
 * is created.
 */
data class HistoryEntry(
    val response: HttpResponse,
    val resolved: ResolvedRequest,
    val timestamp: Long = System.currentTimeMillis(),
)
