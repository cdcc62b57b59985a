package com.calrolin.ui.components

/**
 * Opacity levels for plain accent fills and borders: the accent colour drawn
 * at low alpha over the background.
 */
object AccentTint {
    /** Plain-accent fill. The default. */
    const val FILL = 0.10f

    /** Hover and selected fill. */
    const val FILL_HOVER = 0.18f
    /**
     * Border alpha: six times the default fill, so borders stand out more than fills.
     */
    const val BORDER = 0.60f
}
