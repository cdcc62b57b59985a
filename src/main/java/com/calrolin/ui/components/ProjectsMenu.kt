package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calrolin.engine.NotificationCenter
import com.calrolin.ui.AppState
import com.calrolin.workspace.SpaceDefinition
import java.io.File

/** The active project's name as a menu: switch, new, delete, reload. */
@Composable
internal fun ProjectsMenu(appState: AppState, spacesDir: File, activeSpace: SpaceDefinition, onSwitch: (String) -> Unit, onReload: () -> Unit) {
    androidx.compose.material3.Text(activeSpace.name)
}
