package com.calrolin.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * one of the actions a dialog can offer: [label] is the button text, [tint]
 * its color, the optional [icon] is shown with it, and [onClick] is what runs
 * when it's picked
 */
data class DialogAction(
    val label: String,
    val tint: Color,
    val icon: ImageVector? = null,
    val onClick: () -> Unit,
)
