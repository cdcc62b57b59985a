package com.calrolin.engine

/** The captured result of a send. [error] is set when the send failed. */
data class HttpResponse(
    val requestId: String,
    val statusCode: Int,
    val statusMessage: String,
    val headers: Map<String, List<String>>,
    /** Body as text. */
    val body: String,
    /** Body size in bytes. */
    val sizeBytes: Int,
    /** Binary body bytes, or null. */
    val binaryBytes: ByteArray?,
    /** Round-trip wall time in milliseconds. */
    val durationMs: Long,
    /** Non-null when the send failed. */
    val error: String? = null,
    /** The `Cookie` header sent with this request, or null when no cookies were sent. */
    val sentCookieHeader: String? = null,
    /** True when the body was cut off at a size cap. */
    val truncated: Boolean = false,
) {
    /**
     * This is written by hand because the generated data-class equality compares arrays by
     * reference. contentEquals compares the bytes, and two null arrays count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HttpResponse) return false
        return requestId == other.requestId &&
            statusCode == other.statusCode &&
            statusMessage == other.statusMessage &&
            headers == other.headers &&
            body == other.body &&
            sizeBytes == other.sizeBytes &&
            binaryBytes.contentEquals(other.binaryBytes) &&
            durationMs == other.durationMs &&
            error == other.error &&
            sentCookieHeader == other.sentCookieHeader &&
            truncated == other.truncated
    }

    /**
     * This must agree with equals. Array contents are hashed, so equal byte arrays give equal
     * hashes, and a null array contributes 0.
     */
    override fun hashCode(): Int {
        var result = requestId.hashCode()
        result = 31 * result + statusCode
        result = 31 * result + statusMessage.hashCode()
        result = 31 * result + headers.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + sizeBytes
        result = 31 * result + (binaryBytes?.contentHashCode() ?: 0)
        // durationMs is a Long, so its own hashCode folds it into an Int.
        result = 31 * result + durationMs.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + (sentCookieHeader?.hashCode() ?: 0)
        result = 31 * result + truncated.hashCode()
        return result
    }
}
