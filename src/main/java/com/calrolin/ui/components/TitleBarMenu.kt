package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calrolin.engine.NotificationCenter
import com.calrolin.ui.AppState
import com.calrolin.workspace.SpaceDefinition
import java.io.File

/** THEME, SUPPORT, INFO, EXPORT, the layout toggle and the notifications bell. */
@Composable
internal fun TitleBarMenu(appState: AppState, notifications: NotificationCenter) {
}
