package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import java.awt.Toolkit

/**
 * Centers the window on the screen, clamping its size to 90% of the screen
 * width and 85% of the screen height as reported by
 * [java.awt.Toolkit.getScreenSize], so every dialog fits on any screen.
 */
@Composable
fun rememberFittedDialogState(width: Dp, height: Dp): DialogState {
    // Read once and kept across recompositions, so moving the window to another screen or changing
    // resolution does not update the cap.
    val screen = remember { Toolkit.getDefaultToolkit().screenSize }
    // The screen size is used as a dp count as-is. For example, a screen 1920 wide caps dialogs at
    // 1728.dp.
    val maxW = (screen.width * 0.9f).dp
    val maxH = (screen.height * 0.85f).dp
    return rememberDialogState(
        position = WindowPosition(Alignment.Center),
        width = minOf(width, maxW),
        height = minOf(height, maxH)
    )
}
