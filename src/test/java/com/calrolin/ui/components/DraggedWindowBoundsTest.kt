/*
 * Checks how draggedWindowBounds places a dragged window. The cursor point, the grab position
 * across the width, the grab offset from the top and the window size give a raw position. That
 * position is then clamped into the usable area of the display the cursor is on.
 */
package com.calrolin.ui.components

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class DraggedWindowBoundsTest {
    // A 1920x1080 display with a 40 px task bar at the bottom, and a second display to its right.
    private val displays = listOf(
        DisplayArea(Rectangle(0, 0, 1920, 1080), Rectangle(0, 0, 1920, 1040)),
        DisplayArea(Rectangle(1920, 0, 1280, 1024), Rectangle(1920, 0, 1280, 1024)),
    )
    private val size = Dimension(800, 600)

    @Test
    fun `the grabbed point stays under the cursor`() {
        // Grabbed at 0.25 of 800 px wide and 10 px down, the window's corner is 500 - 200 = 300
        // and 300 - 10 = 290.
        val bounds = draggedWindowBounds(Point(500, 300), 0.25f, 10, size, displays)

        assertEquals(Rectangle(300, 290, 800, 600), bounds)
    }

    @Test
    fun `the window stays inside the usable area of the display the cursor is on`() {
        // The raw corner is (1700, 990). It is pulled back to 1920 - 800 = 1120 and 1040 - 600 =
        // 440, so the window ends above the task bar.
        assertEquals(
            Rectangle(1120, 440, 800, 600),
            draggedWindowBounds(Point(1900, 1000), 0.25f, 10, size, displays),
        )
        // On the second display the window may not reach back onto the first one.
        assertEquals(
            Rectangle(1920, 90, 800, 600),
            draggedWindowBounds(Point(2000, 100), 0.25f, 10, size, displays),
        )
    }
}
