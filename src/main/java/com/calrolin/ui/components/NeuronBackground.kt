/*
 * Draws a fixed web of faint dots and lines behind other content, filling whatever space it is
 * given. Points are made once as fractions of the canvas, then scaled to the current size on each
 * draw. Every pair of points closer than a set distance gets a line, and every point gets a small
 * dot with a halo.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.minDimension
import com.calrolin.ui.AppThemeColors
import kotlin.random.Random

@Composable
fun NeuronBackground(modifier: Modifier = Modifier) {
    // Node layouts are fixed per composition so the web holds its shape.
    val nodes = remember {
        // A fixed seed gives the same 54 points on every run, not only within one composition.
        val rng = Random(1974)
        List(54) { Offset(rng.nextFloat(), rng.nextFloat()) }
    }
    Canvas(modifier = modifier.fillMaxSize()) {
        // Stored fractions in 0..1 are scaled here, so a resize stretches the web instead of
        // moving points around.
        val pts = nodes.map { Offset(it.x * size.width, it.y * size.height) }
        val threshold = size.minDimension * 0.24f
        // Starting j at i + 1 visits each pair once, which is 1431 pairs for 54 points.
        for (i in pts.indices) for (j in i + 1 until pts.size) {
            val d = (pts[i] - pts[j]).getDistance()
            if (d < threshold) {
                // Alpha runs from about 0.07 for touching points down to 0.02 at the threshold;
                // for a 1000x500 canvas the threshold is 120, so d = 60 gives 0.045.
                val a = 0.02f + 0.05f * (1f - d / threshold)
                drawLine(
                    color = AppThemeColors.accent.copy(alpha = a),
                    start = pts[i],
                    end = pts[j],
                    strokeWidth = 1f
                )
            }
        }
        pts.forEachIndexed { i, p ->
            val c = if (i % 3 == 0) AppThemeColors.teal else AppThemeColors.accent
            drawCircle(color = c.copy(alpha = 0.14f), radius = 2.5f, center = p)
            drawCircle(color = c.copy(alpha = 0.05f), radius = 6f, center = p)
        }
    }
}
