package com.calrolin.ui.components

import androidx.compose.ui.geometry.Rect

/**
 * Highlight overlay rects. Non-current matches and the current match are
 * kept apart.
 *
 * @property others  non-current match rects.
 * @property current the current match's rects.
 */
data class BodyHighlightRects(
    val others: List<Rect> = emptyList(),
    val current: List<Rect> = emptyList(),
) {
    /**
     * True only when neither list holds a rect, so there is no overlay to draw.
     */
    fun isEmpty(): Boolean = others.isEmpty() && current.isEmpty()
}
