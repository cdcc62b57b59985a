package com.calrolin.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import kotlin.math.ceil

/**
 * A line-number gutter shown at the left of a read-only code view. Numbers are
 * right-aligned within [digits] digit widths; the [gap] sits on the code side of
 * the column.
 */
class LineGutter(
    private val measurer: TextMeasurer,
    private val style: TextStyle,
    digitWidth: Float,
    digits: Int,
    private val gap: Int,
) {
    /**
     * Rounded up so the widest number still fits. For example, 3 digits at 7.5 px gives ceil(22.5)
     * = 23, and adding a gap of 8 gives 31.
     */
    val width: Int = ceil(digits * digitWidth).toInt() + gap

    /** Draws [number] right-aligned on the row whose text baseline sits at [baseline]. */
    fun draw(scope: DrawScope, number: Int, baseline: Float) {
        // The right edge of each number lands at width - gap, so shorter numbers start further
        // right.
        val layout = measurer.measure(number.toString(), style)
        // Align the number's first baseline with the row's baseline.
        scope.drawText(
            layout,
            topLeft = Offset(x = (width - gap - layout.size.width).toFloat(), y = baseline - layout.firstBaseline),
        )
    }
}
