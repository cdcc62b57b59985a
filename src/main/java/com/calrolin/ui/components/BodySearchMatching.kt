package com.calrolin.ui.components

import java.util.regex.PatternSyntaxException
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

/** Most matches one search collects; the rest are dropped and the result says so. */
internal const val MAX_BODY_MATCHES = 10_000

/**
 * The non-overlapping ranges of [query] in [text], as literal text or as a regex. An empty query
 * matches nothing, a regex that does not compile gives [BodySearchResult.invalidPattern], and
 * matching stops early once [isActive] turns false.
 */
internal fun findBodyMatches(
    text: String,
    query: String,
    regexMode: Boolean,
    caseSensitive: Boolean,
    isActive: () -> Boolean,
): BodySearchResult {
    if (query.isEmpty()) return BodySearchResult()
    val ranges = if (regexMode) {
        val regex = try {
            Regex(query, if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))
        } catch (_: PatternSyntaxException) {
            return BodySearchResult(invalidPattern = true)
        }
        // Empty matches (such as "a*" between letters) have nothing to highlight.
        regex.findAll(text).map { it.range }.filterNot { it.isEmpty() }
    } else {
        fun from(start: Int) = text.indexOf(query, start, ignoreCase = !caseSensitive).takeIf { it >= 0 }
        generateSequence(from(0)) { from(it + query.length) }.map { it until it + query.length }
    }
    val matches = ArrayList<IntRange>()
    for (range in ranges) {
        if (!isActive()) break
        if (matches.size == MAX_BODY_MATCHES) return BodySearchResult(matches, limitReached = true)
        matches += range
    }
    return BodySearchResult(matches)
}
