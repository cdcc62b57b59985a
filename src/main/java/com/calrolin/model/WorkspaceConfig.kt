/*
 * Holds workspace settings as optional serializable values and resolves each one into an effective
 * value, using the companion defaults when a value is unset.
 */
package com.calrolin.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceConfig(
    val name: String,
    val requestHistoryMax: Int? = null,
    val globalHistoryMax: Int? = null,
    val formatBodyCharsMax: Int? = null,
    val sendWithDependenciesDefault: Boolean? = null
) {
    /**
     * A null, zero or negative stored value falls back to the default, so requestHistoryMax = -3
     * yields 5.
     */
    val effectiveRequestHistoryMax: Int
        get() = requestHistoryMax?.takeIf { it > 0 } ?: DEFAULT_REQUEST_HISTORY_MAX

    val effectiveGlobalHistoryMax: Int
        get() = globalHistoryMax?.takeIf { it > 0 } ?: DEFAULT_GLOBAL_HISTORY_MAX

    val effectiveFormatBodyCharsMax: Int
        get() = formatBodyCharsMax?.takeIf { it > 0 } ?: DEFAULT_FORMAT_BODY_CHARS_MAX

    /**
     * Unlike the numeric limits, this falls back to false only when the value is null.
     */
    val effectiveSendWithDependenciesDefault: Boolean
        get() = sendWithDependenciesDefault ?: false

    companion object {
        const val DEFAULT_REQUEST_HISTORY_MAX = 5
        const val DEFAULT_GLOBAL_HISTORY_MAX = 20
        /** Default upper bound on the number of body characters to format. */
        const val DEFAULT_FORMAT_BODY_CHARS_MAX = 4_000_000
    }
}
