package com.calrolin.engine

/** Result of executing a user script. */
sealed class UserScriptResult {
    data class Success(val variables: Map<String, String>) : UserScriptResult()
    /**
     * details carries a stack trace only when an exception was caught; otherwise it is null.
     */
    data class Error(val message: String, val details: String? = null) : UserScriptResult()
}
