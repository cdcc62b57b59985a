package com.calrolin.model

import kotlinx.serialization.Serializable

/**
 * Per-request configuration for transport / HTTP behavior.
 *
 * - httpVersion: HTTP version to use, [HTTP_1_1] or [HTTP_2].
 * - followRedirects: whether redirects should be followed.
 * - cookiesEnabled: whether cookies are enabled for the request.
 * - timeoutMs: optional request timeout in milliseconds; null = unset.
 * - dependencies: identifiers of the requests this request depends on.
 */
@Serializable
data class RequestSettings(
    val httpVersion: String = HTTP_2,
    val followRedirects: Boolean = false,
    val cookiesEnabled: Boolean = false,
    val timeoutMs: Int? = null,
    val dependencies: List<String> = emptyList(),
) {
    /** Timeout clamped to [TIMEOUT_MIN_MS]..[TIMEOUT_MAX_MS], or null if unset. */
    val effectiveTimeoutMs: Int?
        get() = clampTimeoutMs(timeoutMs)

    companion object {
        const val HTTP_1_1: String = "http/1.1"
        const val HTTP_2: String = "http/2"
        // Bounds for clampTimeoutMs, so 500 becomes 1000 and 900_000 becomes 600_000; zero and
        // negative values are raised to the minimum rather than treated as unset.
        const val TIMEOUT_MIN_MS: Int = 1_000
        const val TIMEOUT_MAX_MS: Int = 600_000
        // Same as a no-argument instance: HTTP/2, no redirects, no cookies, no timeout, no
        // dependencies.
        val DEFAULT: RequestSettings = RequestSettings()

        /** Clamp a user-supplied timeout into the allowed range; null stays null. */
        fun clampTimeoutMs(value: Int?): Int? =
            value?.coerceIn(TIMEOUT_MIN_MS, TIMEOUT_MAX_MS)
    }
}
