package com.calrolin.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextLayoutResult

/**
 * Per-chunk view state: whether the chunk is realized, the [layout] it
 * measured, and its on-screen band.
 */
internal class BodyChunkView(realized: Boolean) {
    /** Whether the chunk is currently realized. */
    var realized by mutableStateOf(realized)

    /** The chunk's last placeholder bottom. Non-reactive. */
    var placeholderBottom = Float.NaN

    /** Non-reactive settled flag. */
    var settled = false
    /**
     * Measured layout, null until the chunk is measured. It is observable, unlike
     * placeholderBottom and settled, so readers see updates.
     */
    var layout by mutableStateOf<TextLayoutResult?>(null)
    /**
     * Top edge of the chunk's band, 0 until set.
     */
    var bandTop by mutableStateOf(0f)

    /** Bottom edge of the chunk's band. */
    var bandBottom by mutableStateOf(0f)
}
