/*
 * Resizes the window from its edges while the pointer stays pressed, recomputing bounds on each
 * pointer event from the press-time geometry plus the on-screen cursor delta, so errors never
 * build up.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.window.WindowScope
import java.awt.MouseInfo

/**
 * A drag gesture for one frameless window edge. Resizing is a computed
 * AWT setBounds, clamped to a minimum window size.
 */
suspend fun AwaitPointerEventScope.resizeHandleGesture(windowScope: WindowScope, edge: ResizeEdge) {
    awaitFirstDown(requireUnconsumed = false)
    // Without an on-screen pointer location the gesture ends right after the press and the window
    // keeps its size.
    val startMouse = MouseInfo.getPointerInfo()?.location ?: return
    val startX = windowScope.window.x
    val startY = windowScope.window.y
    val startW = windowScope.window.width
    val startH = windowScope.window.height
    val minW = 480
    val minH = 360

    while (true) {
        val event = awaitPointerEvent()
        MouseInfo.getPointerInfo()?.location?.let { cur ->
            val dx = cur.x - startMouse.x
            val dy = cur.y - startMouse.y
            var x = startX; var y = startY; var w = startW; var h = startH
            if (edge.left) { x = startX + dx; w = startW - dx }
            if (edge.right) { w = startW + dx }
            if (edge.top) { y = startY + dy; h = startH - dy }
            if (edge.bottom) { h = startH + dy }
            // Shifting x keeps the right edge fixed: left edge, startW 500, dx 40 gives w 460, so
            // x moves back 20 and w becomes 480.
            if (w < minW) { if (edge.left) x -= (minW - w); w = minW }
            if (h < minH) { if (edge.top) y -= (minH - h); h = minH }
            windowScope.window.setBounds(x, y, w, h)
        }
        // Bounds are set before this check, so the release event still moves the edge to the final
        // cursor position.
        if (event.changes.all { !it.pressed }) break
    }
}
