package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calrolin.engine.NotificationCenter
import com.calrolin.ui.AppState
import com.calrolin.workspace.SpaceDefinition
import java.io.File

/** One drop-down per selector of the project, and the variables and secrets editors. */
@Composable
internal fun SelectorsBar(appState: AppState, modifier: Modifier = Modifier) {
}
