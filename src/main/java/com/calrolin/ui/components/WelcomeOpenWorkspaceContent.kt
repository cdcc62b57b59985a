package com.calrolin.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush

import com.calrolin.ui.AppThemeColors

import java.io.File

private class WelcomeOpenWorkspaceContent(
    private val onDirectorySelected: (File) -> Unit,
    private val existingHomeDir: MutableState<File?>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        FolderSelectRow(
            dir = existingHomeDir.value,
            accentColor = AppThemeColors.accent,
            onSelect = {
                val selected = pickSpacesDirectory(existingHomeDir.value)
                if (selected != null) {
                    existingHomeDir.value = selected
                    errorMessage.value = null
                    successMessage.value = null
                }
            },
        )

        // The button stays disabled until a directory is chosen, yet openExistingHome still
        // repeats the null check.
        WelcomeButton(
            text = "Open Workspace",
            brush = Brush.linearGradient(
                listOf(AppThemeColors.accent, AppThemeColors.teal),
            ),
            enabled = existingHomeDir.value != null,
            onClick = { openExistingHome() },
        )
    }

    private fun openExistingHome() {
        val dir = existingHomeDir.value
        if (dir == null) {
            errorMessage.value = "Please select a directory first."
            return
        }
        // The path can change on disk after it was picked, so it is checked again before opening.
        if (!dir.isDirectory) {
            errorMessage.value = "Selected path is not a valid directory."
            return
        }
        if (!containsSpace(dir)) {
            errorMessage.value = "No workspaces found. Each workspace needs a workspace.json file."
            return
        }
        // Reached only after all three checks pass.
        onDirectorySelected(dir)
    }
}
