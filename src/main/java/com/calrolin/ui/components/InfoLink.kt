/*
 * Bundles a link's title, subtitle and target URL with an icon and colour.
 */
package com.calrolin.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class InfoLink(
    val title: String,
    val subtitle: String,
    val url: String,
    val icon: ImageVector,
    val color: Color,
)
