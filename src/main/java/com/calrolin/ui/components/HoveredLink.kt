package com.calrolin.ui.components

import androidx.compose.ui.geometry.Rect

/**
 * A hyperlink currently under the mouse, with the [bounds] and [baseline] of its text.
 */
internal class HoveredLink(val link: BodyLink, val bounds: Rect, val baseline: Float)
