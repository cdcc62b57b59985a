package com.calrolin.ui.components

/**
 * per-document text metrics for the body view: the first line's height, an
 * ordinary line's height and the character width
 */
internal class BodyTextMetrics(
    val firstLineHeight: Int,
    val lineHeight: Int,
    val charWidth: Float,
) {
    /**
     * content height of a document with [lines] lines: the first line plus
     * every further line at [lineHeight]
     */
    fun heightOf(lines: Int): Int = firstLineHeight + (lines - 1).coerceAtLeast(0) * lineHeight
}
