package com.calrolin.engine

import com.calrolin.model.RequestDefinition

/** Fallback User-Agent header value. */
const val DEFAULT_USER_AGENT = "Synapse"

/**
 * The response panel's execution state for [requestId]:
 *
 *  - Idle when no request is selected.
 *  - [live] when [requestId] is the request currently owning the live state ([owner]).
 *  - Otherwise the more recent of the request's last failure (from [failures]) and
 *    its last run (the first entry of [history]), or Idle when there is neither.
 */
fun responseStateFor(
    requestId: String?,
    live: ExecutionState,
    owner: String?,
    history: List<HistoryEntry>,
    failures: Map<String, FailedRun>,
): ExecutionState {
    if (requestId == null) return ExecutionState.Idle
    // The owner check comes first, so the live state always overrides any stored run or failure.
    if (requestId == owner) return live

    // Show whichever persisted result or failure is most recent for this request.
    val lastRun = history.firstOrNull()
    val failure = failures[requestId]
    // On equal timestamps the failure wins because of >=.
    return if (failure != null && (lastRun == null || failure.timestamp >= lastRun.timestamp)) {
        ExecutionState.Error(failure.message)
    } else if (lastRun != null) {
        ExecutionState.Done(lastRun.response, lastRun.resolved)
    } else {
        ExecutionState.Idle
    }
}

/** A request's display label — its name, or the HTTP method when it's unnamed. */
internal val RequestDefinition.label: String
    get() = name.ifBlank { method.name }
