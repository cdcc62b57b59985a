package com.calrolin.ui.components

import androidx.compose.ui.text.AnnotatedString

/**
 * A cached chunk: its styled text plus its position in the source body.
 */
data class BodyChunk(
    val text: AnnotatedString,
    /** UTF-16 offset of this chunk's first char within the whole body. */
    val start: Int,
    /** Number of lines in this chunk. */
    val lines: Int,
)
