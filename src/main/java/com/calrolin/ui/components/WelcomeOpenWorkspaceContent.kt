/*
 * Lets the user choose a folder and opens it as the workspace home only after it passes
 * validation. The caller owns existingHomeDir, errorMessage and successMessage. The composable
 * writes the chosen folder into existingHomeDir, and openExistingHome reads it back when the
 * button is pressed. The callback is reached only through that validation.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush

import com.calrolin.ui.AppThemeColors
import com.calrolin.workspace.WorkspaceResolver.containsSpace

import java.io.File

/** Welcome page 1: opens a picked folder that already holds projects. */
@Composable
internal fun ColumnScope.AlreadyHaveCollectionsContent(
    onDirectorySelected: (File) -> Unit,
    existingHomeDir: MutableState<File?>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
) {
        // If the picker returns null, as when it is cancelled, the earlier choice and messages
        // stay as they were.
        FolderSelectRow(
            dir = existingHomeDir.value,
            accentColor = AppThemeColors.accent,
            onSelect = {
                val selected = pickSpacesDirectory(existingHomeDir.value)
                if (selected != null) {
                    // A fresh pick clears both messages so neither describes the previous folder.
                    existingHomeDir.value = selected
                    errorMessage.value = null
                    successMessage.value = null
                }
            },
        )

        // The button is disabled until a folder is chosen, but openExistingHome still checks for
        // null itself.
        WelcomeButton(
            text = "Open Workspace",
            brush = Brush.linearGradient(
                listOf(AppThemeColors.accent, AppThemeColors.teal),
            ),
            enabled = existingHomeDir.value != null,
            onClick = { openExistingHome(onDirectorySelected, existingHomeDir, errorMessage) },
        )
}

/** Hands the chosen folder on, or sets [errorMessage] when it is missing or holds no project. */
internal fun openExistingHome(
    onDirectorySelected: (File) -> Unit,
    existingHomeDir: MutableState<File?>,
    errorMessage: MutableState<String?>,
) {
        // The checks run in order (no choice, not a directory, no workspace found by
        // containsSpace). The first failure sets errorMessage and returns, so onDirectorySelected
        // is never called for a rejected folder.
        val dir = existingHomeDir.value
        if (dir == null) {
            errorMessage.value = "Please select a directory first."
            return
        }
        if (!dir.isDirectory) {
            errorMessage.value = "Selected path is not a valid directory."
            return
        }
        if (!containsSpace(dir)) {
            errorMessage.value = "No workspaces found. Each workspace needs a workspace.json file."
            return
        }
        // Reached only after all three checks pass, and errorMessage is left unchanged here.
        onDirectorySelected(dir)
}
