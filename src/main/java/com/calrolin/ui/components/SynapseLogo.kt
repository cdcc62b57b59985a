package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * Loads the Synapse logo shipped on the classpath and converts it to a
 * Compose [Painter] downscaled to [size].
 */
@Composable
fun rememberSynapseLogo(size: Dp): Painter {
    val target = LocalDensity.current.run { size.roundToPx() }
    // Keyed on the pixel size, so a density or size change reloads and rescales the image.
    return remember(target) {
        // Either !! throws if the resource is missing or ImageIO cannot decode it.
        val source = Thread.currentThread().contextClassLoader
            .getResourceAsStream("icons/synapse-app-logo.png")!!
            .use { ImageIO.read(it) }!!
        BitmapPainter(downscale(source, target).toComposeImageBitmap())
    }
}

/**
 * Shrink [source] to [target]px squares: halve the size with bilinear
 * interpolation while possible, then finish the last step with bicubic.
 */
private fun downscale(source: BufferedImage, target: Int): BufferedImage {
    var current = source
    // Halves while the result still reaches target. For example, 1024 px with target 100 goes 512,
    // 256, 128, then bicubic to 100.
    while (current.width / 2 >= target) {
        current = resample(current, current.width / 2, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    }
    // An exact halving hit needs no last pass. A source smaller than target is upscaled
    // bicubically.
    return if (current.width == target) current
    else resample(current, target, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
}

/**
 * Output is always square ARGB, so a non-square source is stretched.
 */
private fun resample(source: BufferedImage, size: Int, interpolation: Any): BufferedImage {
    val output = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = output.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    g.drawImage(source, 0, 0, size, size, null)
    g.dispose()
    return output
}
