package com.calrolin.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner radii, the same across the whole app.
 */
object AppRadius {
    val xs = RoundedCornerShape(4.dp)
    val sm = RoundedCornerShape(6.dp)
    val md = RoundedCornerShape(10.dp)
    val lg = RoundedCornerShape(14.dp)
    /**
     * Compose clamps each corner to half the shorter side, so this gives fully round ends.
     */
    val pill = RoundedCornerShape(999.dp)
}
