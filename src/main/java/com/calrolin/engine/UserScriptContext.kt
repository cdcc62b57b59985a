package com.calrolin.engine

/**
 * Read-only data exposed to a user script as the `context` binding.
 */
data class UserScriptContext(
    val variables: Map<String, String>,
    val responseBody: String?,
    val responseHeaders: Map<String, List<String>>,
    val requestHeaders: Map<String, String>,
    val requestBody: String?,
    val statusCode: Int = 0,
    val statusMessage: String = "",
    val durationMs: Long = 0,
    val url: String = "",
    val method: String = "",
    val phase: ScriptPhase = ScriptPhase.Post,
)
