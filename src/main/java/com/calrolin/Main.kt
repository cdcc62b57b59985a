package com.calrolin

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.components.stopBrowserPreview
import com.calrolin.workspace.AppConfig
import com.calrolin.workspace.WorkspaceResolver
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.io.File
import kotlin.math.min

/** Fraction of the usable screen the main window covers. */
private const val MAIN_WINDOW_SCREEN_FRACTION = 0.85f

/** Hard cap for [welcomeWindowSize], as a fraction of the usable screen. */
private const val WELCOME_WINDOW_MAX_SCREEN_FRACTION = 0.95f

/** Preferred (unconstrained) size for the Welcome screen. */
private val WELCOME_WINDOW_PREFERRED_SIZE = DpSize(width = 800.dp, height = 880.dp)

/**
 * Computes a window size of [MAIN_WINDOW_SCREEN_FRACTION] of the primary
 * monitor's usable bounds (excluding the taskbar / menu bar), falling back to
 * 1280x800 when the bounds are unavailable.
 */
internal fun defaultMainWindowSize(): DpSize {
    val screenBounds = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    }.getOrNull()

    // Zero or negative dimensions fall back like missing bounds. Pixels are used as dp directly:
    // 1920x1040 usable bounds give 1632x884 dp.
    val screenWidth = screenBounds?.width?.takeIf { it > 0 } ?: 1280
    val screenHeight = screenBounds?.height?.takeIf { it > 0 } ?: 800

    return DpSize(
        width = (screenWidth * MAIN_WINDOW_SCREEN_FRACTION).dp,
        height = (screenHeight * MAIN_WINDOW_SCREEN_FRACTION).dp,
    )
}

/**
 * Computes the size for the Welcome screen: its preferred size, shrunk (never
 * grown) to at most [WELCOME_WINDOW_MAX_SCREEN_FRACTION] of the primary
 * monitor's usable bounds.
 */
internal fun welcomeWindowSize(): DpSize {
    val screenBounds = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    }.getOrNull()

    // A missing or non-positive dimension leaves that axis uncapped via Float.MAX_VALUE below. A
    // 1080-high screen caps at 1026, keeping 880; a 900-high one gives 855.
    val maxWidth = screenBounds?.width?.takeIf { it > 0 }
        ?.times(WELCOME_WINDOW_MAX_SCREEN_FRACTION)
    val maxHeight = screenBounds?.height?.takeIf { it > 0 }
        ?.times(WELCOME_WINDOW_MAX_SCREEN_FRACTION)

    return DpSize(
        width = min(WELCOME_WINDOW_PREFERRED_SIZE.width.value, maxWidth ?: Float.MAX_VALUE).dp,
        height = min(WELCOME_WINDOW_PREFERRED_SIZE.height.value, maxHeight ?: Float.MAX_VALUE).dp,
    )
}

fun main() {
    // Set the X11 WM_CLASS so the Linux dock can match the app to its desktop entry.
    // AWT's Toolkit reads `awtAppClassName` as the X11 class hint and there is no
    // public API for it.
    if (System.getProperty("os.name").lowercase().contains("linux")) {
        // Any reflection failure is only logged, and startup continues with the toolkit's default
        // class name.
        runCatching {
            val toolkit = Toolkit.getDefaultToolkit()
            val field = toolkit.javaClass.getDeclaredField("awtAppClassName")
            field.isAccessible = true
            // The desktop entry must use this same class string for the dock to match the window.
            field.set(toolkit, "synapse-Synapse")
        }.onFailure {
            System.err.println("Synapse: could not set WM_CLASS for the Linux dock icon: $it")
        }
    }

    // If the saved spaces directory no longer contains a workspace, drop the
    // stale config so the Welcome screen is shown.
    val existingConfig = AppConfig.load()
    // The config is loaded again below, so after a clear it reads as null and first-run logic
    // picks the Welcome screen.
    if (existingConfig != null) {
        val candidate = File(existingConfig.spacesDirectory)
        if (WorkspaceResolver.resolve(candidate) == null) {
            AppConfig.clear()
        }
    }

    // Initialize theme mode before first composition.
    val savedConfig = AppConfig.load()
    // Without a saved config the app starts in dark mode.
    AppThemeColors.isDark = savedConfig?.darkMode ?: true

    application { MainApplication.content(this) }

    // The application has exited: stop any running browser preview.
    stopBrowserPreview()
}
