/*
 * Holds body text with its BodyChunk pieces, base color, pending flag, line-numbering flag and
 * longest-line count.
 */
package com.calrolin.ui.components

import androidx.compose.ui.graphics.Color

internal data class RenderedBody(
    val chunks: List<BodyChunk>,
    val text: String,
    val baseColor: Color,
    val pending: Boolean = false,
    val lineNumbers: Boolean = false,
    val longestLine: Int = 0
)
