package com.calrolin.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.window.WindowScope
import java.awt.Dimension
import java.awt.MouseInfo
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Window-drag gesture for [DragRegion], with double-click detection.
 */
@Suppress("DEPRECATION")
suspend fun AwaitPointerEventScope.dragRegionGesture(
    thisDragRegion: WindowScope,
    onDoubleClick: (() -> Unit)?,
    lastClickAt: Ref.LongRef,
) {
    // Takes the press even if a child consumed it.
    awaitFirstDown(requireUnconsumed = false)
    val startMouse = MouseInfo.getPointerInfo()?.location
    val startX = thisDragRegion.window.x
    val startY = thisDragRegion.window.y
    val windowWidth = thisDragRegion.window.width
    // Fraction of the window width grabbed at press time.
    val grabFractionX =
        if (startMouse != null && windowWidth > 0)
            ((startMouse.x - startX).toFloat() / windowWidth).coerceIn(0f, 1f)
        else 0f
    // Vertical grab offset used to track the cursor once the window restores.
    val grabOffsetY = if (startMouse != null) (startMouse.y - startY).coerceAtLeast(0) else 0
    val displays = attachedDisplays()
    var dragSize: Dimension? = null
    var sizeBeforeMaximizeRemoval: Dimension? = null
    var settleDeadline = 0L
    var dragged = false

    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.any { it.pressed }

        if (pressed && startMouse != null) {
            val current = MouseInfo.getPointerInfo()?.location
            if (current != null) {
                val dx = current.x - startMouse.x
                val dy = current.y - startMouse.y
                // Dragging starts past 4 px on either axis; after that every move applies, so
                // still clicks stay clicks.
                if (dragged || abs(dx) > 4 || abs(dy) > 4) {
                    if (!dragged) {
                        dragged = true
                        val beforeRemoval = Dimension(
                            thisDragRegion.window.width,
                            thisDragRegion.window.height,
                        )
                        // Remember the pre-restore size only if the window actually left maximized state.
                        sizeBeforeMaximizeRemoval = beforeRemoval
                            .takeIf { leaveMaximizedState(thisDragRegion.window) }
                        if (sizeBeforeMaximizeRemoval != null) {
                            // Gives the restored size up to 250 ms to appear before positioning.
                            settleDeadline = System.currentTimeMillis() + 250
                        }
                    }
                    val usableSize = Dimension(
                        thisDragRegion.window.width,
                        thisDragRegion.window.height,
                    )
                    // Settled once captured, once the size differs from the pre-restore size, or
                    // after the deadline; until then no bounds are set.
                    val sizeHasSettled = dragSize != null ||
                        usableSize != sizeBeforeMaximizeRemoval ||
                        System.currentTimeMillis() >= settleDeadline
                    if (sizeHasSettled) {
                        // The first settled size is reused for the whole drag.
                        val windowSize = dragSize ?: usableSize.also { dragSize = it }
                        val bounds = draggedWindowBounds(
                            current,
                            grabFractionX,
                            grabOffsetY,
                            windowSize,
                            displays,
                        )
                        thisDragRegion.window.setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
                    }
                }
            }
        }

        val released = event.changes.all { !it.pressed }
        if (released) {
            if (!dragged && onDoubleClick != null) {
                val now = System.currentTimeMillis()
                // A still release within 400 ms of the last one is a double click; resetting to 0
                // stops a third click firing again.
                if (now - lastClickAt.element <= 400) {
                    onDoubleClick()
                    lastClickAt.element = 0
                } else {
                    lastClickAt.element = now
                }
            }
            break
        }
    }
}
