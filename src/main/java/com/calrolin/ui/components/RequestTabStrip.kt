package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calrolin.engine.NotificationCenter
import com.calrolin.ui.AppState
import com.calrolin.workspace.SpaceDefinition
import java.io.File

/** The strip of open request tabs. */
@Composable
internal fun RequestTabStrip(appState: AppState) {
}

/** The unsaved-changes prompt for AppState.pendingClose. */
@Composable
internal fun PendingCloseDialog(appState: AppState) {
}
