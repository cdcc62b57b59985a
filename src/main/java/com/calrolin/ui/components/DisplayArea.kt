package com.calrolin.ui.components

import java.awt.Rectangle

/**
 * one display's area, defined by two rectangles: [bounds] is the full monitor
 * and [usable] is the workable region within it
 */
data class DisplayArea(val bounds: Rectangle, val usable: Rectangle)
