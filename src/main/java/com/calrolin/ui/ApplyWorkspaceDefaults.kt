package com.calrolin.ui

import androidx.compose.runtime.State
import com.calrolin.model.WorkspaceState

/** Applies the defaults of the current workspace state. */
fun AppState.applyWorkspaceDefaults(ws: State<WorkspaceState>) = applyWorkspaceDefaults(ws.value)
