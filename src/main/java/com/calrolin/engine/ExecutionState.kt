/*
 * Four exclusive execution states; only Done carries a response with its resolved request, and
 * Error carries only text.
 */
package com.calrolin.engine

sealed class ExecutionState {
    data object Idle : ExecutionState()
    data object Loading : ExecutionState()

    data class Done(val response: HttpResponse, val resolved: ResolvedRequest) : ExecutionState()

    data class Error(val message: String) : ExecutionState()
}
