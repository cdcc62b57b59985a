package com.calrolin.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/**
 * Runs matching while polling the coroutine's job for cooperative cancellation.
 */
internal suspend fun CoroutineScope.matchBodySearch(
    text: String,
    query: String,
    state: BodySearchState,
): BodySearchResult {
    // Captured once so the non-suspending isActive lambda can check cancellation; throws if the
    // context has no Job.
    val job = coroutineContext.job
    return findBodyMatches(
        text = text,
        query = query,
        regexMode = state.regexMode,
        caseSensitive = state.caseSensitive,
        isActive = { job.isActive },
    )
}
