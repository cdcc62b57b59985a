package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calrolin.engine.NotificationCenter
import com.calrolin.ui.AppState
import com.calrolin.workspace.SpaceDefinition
import java.io.File

/** The response panel beside the editor. */
@Composable
internal fun ResponsePanel(appState: AppState, modifier: Modifier = Modifier) {
}
