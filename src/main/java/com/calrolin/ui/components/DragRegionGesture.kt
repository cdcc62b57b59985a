package com.calrolin.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.window.WindowScope
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Window-drag gesture for [WindowTitleBar], with double-click detection.
 */
@Suppress("DEPRECATION")
suspend fun AwaitPointerEventScope.dragRegionGesture(
    windowScope: WindowScope,
    onDoubleClick: (() -> Unit)?,
    lastClickAt: AtomicLong,
) {
    // Takes the press even if a child consumed it.
    awaitFirstDown(requireUnconsumed = false)
    val startMouse = MouseInfo.getPointerInfo()?.location
    val startX = windowScope.window.x
    val startY = windowScope.window.y
    val windowWidth = windowScope.window.width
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
                            windowScope.window.width,
                            windowScope.window.height,
                        )
                        // Remember the pre-restore size only if the window actually left maximized state.
                        sizeBeforeMaximizeRemoval = beforeRemoval
                            .takeIf { leaveMaximizedState(windowScope.window) }
                        if (sizeBeforeMaximizeRemoval != null) {
                            // Gives the restored size up to 250 ms to appear before positioning.
                            settleDeadline = System.currentTimeMillis() + 250
                        }
                    }
                    val usableSize = Dimension(
                        windowScope.window.width,
                        windowScope.window.height,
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
                        windowScope.window.setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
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
                if (now - lastClickAt.get() <= 400) {
                    onDoubleClick()
                    lastClickAt.set(0)
                } else {
                    lastClickAt.set(now)
                }
            }
            break
        }
    }
}

/** Every screen attached now: its full bounds and the part left free by task bars and docks. */
internal fun attachedDisplays(): List<DisplayArea> {
    val toolkit = Toolkit.getDefaultToolkit()
    return GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
        val config = device.defaultConfiguration
        val bounds = config.bounds
        val insets = toolkit.getScreenInsets(config)
        DisplayArea(
            bounds,
            Rectangle(
                bounds.x + insets.left,
                bounds.y + insets.top,
                bounds.width - insets.left - insets.right,
                bounds.height - insets.top - insets.bottom,
            ),
        )
    }
}

/** Restores a maximized [window] so it can be dragged; true when it was maximized. */
internal fun leaveMaximizedState(window: Window): Boolean {
    val frame = window as? Frame ?: return false
    if ((frame.extendedState and Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH) return false
    frame.extendedState = frame.extendedState and Frame.MAXIMIZED_BOTH.inv()
    return true
}

/**
 * Bounds of a window of [size] dragged to [cursor]: the point grabbed at [grabFractionX] of its
 * width and [grabOffsetY] below its top stays under the cursor, then the window is pushed back
 * inside the usable area of the display the cursor is on (a window bigger than that area keeps
 * its top-left corner on it). A cursor on no known display leaves the bounds unclamped.
 */
internal fun draggedWindowBounds(
    cursor: Point,
    grabFractionX: Float,
    grabOffsetY: Int,
    size: Dimension,
    displays: List<DisplayArea>,
): Rectangle {
    val x = cursor.x - (grabFractionX * size.width).roundToInt()
    val y = cursor.y - grabOffsetY
    val area = displays.firstOrNull { it.bounds.contains(cursor) }?.usable
        ?: return Rectangle(x, y, size.width, size.height)
    return Rectangle(
        x.coerceIn(area.x, maxOf(area.x, area.x + area.width - size.width)),
        y.coerceIn(area.y, maxOf(area.y, area.y + area.height - size.height)),
        size.width,
        size.height,
    )
}
