package com.calrolin.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.engine.ErrorMapper
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.workspace.SpaceDefinition
import com.calrolin.workspace.WorkspaceCreator
import com.calrolin.workspace.WorkspaceDeleter
import java.io.File

/**
 * Deletes [space] from [spacesDir] with its secrets and saved state, first stopping its watchers
 * and request when it is the open one. A failure is reported; the result says whether it worked.
 */
internal fun AppState.deleteProject(spacesDir: File, space: SpaceDefinition): Boolean = runCatching {
    engine.shutdownSpaceIfLive(space.id)
    WorkspaceDeleter.delete(spacesDir, space.directory)
}.onFailure { engine.notifications.post(ErrorMapper.map(it, "Could not delete project", space.name)) }.isSuccess

/** The active project's name as a menu: switch, new, delete, reload. */
@Composable
internal fun ProjectsMenu(appState: AppState, spacesDir: File, activeSpace: SpaceDefinition, onSwitch: (String) -> Unit, onReload: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<SpaceDefinition?>(null) }
    // A new project opens once the reload lists it, through the engine that reload builds.
    var openAfterReload by remember { mutableStateOf<String?>(null) }
    val switchTo by rememberUpdatedState(onSwitch)
    LaunchedEffect(appState) {
        openAfterReload?.let(switchTo)
        openAfterReload = null
    }
    // A reload rebuilds the window's state, so unsaved tabs are settled first.
    val reload = { action: () -> Unit -> appState.requestCloseAll { action(); onReload() } }
    Box {
        Row(
            Modifier.clip(AppRadius.sm).clickable { expanded = true }.padding(start = 6.dp, top = 3.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(activeSpace.name, color = AppThemeColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Default.ArrowDropDown, null, Modifier.size(18.dp), tint = AppThemeColors.textMuted)
        }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            appState.engine.availableSpaces.forEach { space ->
                DropdownMenuItem(
                    text = { Text(space.name, fontSize = 13.sp) },
                    onClick = { expanded = false; appState.switchSpace(space.id) },
                    leadingIcon = {
                        if (space.id == activeSpace.id) Icon(Icons.Default.Check, null, Modifier.size(16.dp)) else Spacer(Modifier.size(16.dp))
                    },
                    trailingIcon = {
                        Icon(
                            Icons.Default.Delete,
                            "Delete ${space.name}",
                            Modifier.clip(AppRadius.xs).clickable { expanded = false; deleting = space }.padding(4.dp).size(16.dp),
                            tint = AppThemeColors.textMuted,
                        )
                    },
                )
            }
            HorizontalDivider(color = AppThemeColors.border)
            DropdownMenuItem(
                text = { Text("New project…", fontSize = 13.sp) },
                onClick = { expanded = false; creating = true },
                leadingIcon = { Icon(Icons.Default.Add, null, Modifier.size(16.dp)) },
            )
            DropdownMenuItem(
                text = { Text("Reload projects", fontSize = 13.sp) },
                onClick = { expanded = false; reload {} },
                leadingIcon = { Icon(Icons.Default.Refresh, null, Modifier.size(16.dp)) },
            )
        }
    }
    if (creating) {
        var name by remember { mutableStateOf("") }
        val error = WorkspaceCreator.nameError(name, appState.engine.availableSpaces.map { it.name })
        ActionDialog(
            "New project",
            "An empty project in ${spacesDir.path}.",
            listOf(
                DialogAction("Cancel", AppThemeColors.textSecondary) { creating = false },
                DialogAction("Create", if (error == null) AppThemeColors.accent else AppThemeColors.textMuted) {
                    if (error == null) {
                        creating = false
                        reload {
                            runCatching { WorkspaceCreator.create(spacesDir, name) }
                                .onSuccess { openAfterReload = it.name }
                                .onFailure { appState.engine.notifications.post(ErrorMapper.map(it, "Could not create project", name)) }
                        }
                    }
                },
            ),
            onDismiss = { creating = false },
        ) {
            SynapseTextField(name, { name = it }, label = "Name")
            if (name.isNotEmpty()) error?.let { Text(it, color = AppThemeColors.rose, fontSize = 12.sp) }
        }
    }
    deleting?.let { space ->
        ActionDialog(
            "Delete project?",
            "\"${space.name}\" and everything in ${space.directory.path} is deleted from disk, with its secrets and saved state. This cannot be undone.",
            listOf(
                DialogAction("Cancel", AppThemeColors.textSecondary) { deleting = null },
                DialogAction("Delete", AppThemeColors.danger, Icons.Default.Delete) {
                    deleting = null
                    // The open project's tabs go with it, so only another project's deletion asks about them.
                    if (space.id == activeSpace.id) {
                        appState.deleteProject(spacesDir, space)
                        onReload()
                    } else {
                        reload { appState.deleteProject(spacesDir, space) }
                    }
                },
            ),
            onDismiss = { deleting = null },
        )
    }
}
