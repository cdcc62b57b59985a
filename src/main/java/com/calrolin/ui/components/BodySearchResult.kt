package com.calrolin.ui.components

/**
 * Outcome of matching a query against a body: the matched ranges, whether
 * the pattern was invalid, and whether the match limit was reached.
 */
data class BodySearchResult(
    val matches: List<IntRange> = emptyList(),
    val invalidPattern: Boolean = false,
    val limitReached: Boolean = false,
)
