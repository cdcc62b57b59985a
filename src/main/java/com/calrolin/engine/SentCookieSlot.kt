package com.calrolin.engine

/**
 * Write-once capture of an outgoing `Cookie` header: only the first call to
 * [captureFirst] is recorded, later calls are ignored.
 */
class SentCookieSlot {
    @Volatile
    private var captured = false

    /** The captured `Cookie` header, or null if none was sent. */
    @Volatile
    var value: String? = null
        private set

    /** Record [header] only if nothing has been captured yet. */
    fun captureFirst(header: String?) {
        if (captured) return
        // A null header still counts as the capture, so a later non-null header is ignored.
        captured = true
        value = header
    }
}
