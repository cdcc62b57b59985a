/*
 * Pairs a sidebar title and icon with the classpath resource it loads.
 */
package com.calrolin.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DocEntry(val title: String, val resource: String, val icon: ImageVector)
