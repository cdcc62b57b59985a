/*
 * Shows one of three welcome cards chosen by page index: exporting samples, picking an existing
 * home folder, or creating an empty workspace. The caller owns every MutableState passed in, and
 * the cards write chosen folders, the project name and status messages into them. On the last
 * card, creation runs in order: name check against existing spaces, then create, then hand the
 * folder to onDirectorySelected.
 */
package com.calrolin.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

import com.calrolin.ui.AppThemeColors
import com.calrolin.workspace.WorkspaceCreator
import com.calrolin.workspace.WorkspaceResolver

import java.io.File

/**
 * Must be called inside an AnimatedContent transition, since it extends AnimatedContentScope.
 */
@Composable
internal fun AnimatedContentScope.WelcomePageContent(
    currentPage: Int,
    onDirectorySelected: (File) -> Unit,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    existingHomeDir: MutableState<File?>,
    newWorkspaceHomeDir: MutableState<File?>,
    newWorkspaceName: MutableState<String>,
) {
    // Any page other than 0 or 1, negative values included, falls through to the create-workspace
    // card.
    when (currentPage) {
        0 -> WelcomeCard(modifier = Modifier.fillMaxSize(), icon = Icons.Outlined.Explore, accentColor = AppThemeColors.teal, title = "New to Synapse?", subtitle = "Export two sample projects into your Synapse home folder.") {
            NewToSynapseContent(onDirectorySelected, errorMessage, successMessage)
        }
        1 -> WelcomeCard(modifier = Modifier.fillMaxSize(), icon = Icons.Outlined.FolderOpen, accentColor = AppThemeColors.accent, title = "Already have collections?", subtitle = "Select your Synapse home folder.") {
            AlreadyHaveCollectionsContent(onDirectorySelected, existingHomeDir, errorMessage, successMessage)
        }
        else -> WelcomeCard(modifier = Modifier.fillMaxSize(), icon = Icons.Outlined.AutoAwesome, accentColor = AppThemeColors.patch, title = "Start from scratch", subtitle = "Create an empty workspace in a home folder.") {
            // A cancelled picker keeps the previously chosen folder
            FolderSelectRow(newWorkspaceHomeDir.value, AppThemeColors.patch, { pickSpacesDirectory(newWorkspaceHomeDir.value)?.let { newWorkspaceHomeDir.value = it; errorMessage.value = null } })
            SynapseTextField(newWorkspaceName.value, { newWorkspaceName.value = it }, modifier = Modifier.fillMaxWidth(), label = "Project name", singleLine = false, backgroundColor = AppThemeColors.bg)
            val workspaceButtonBrush = Brush.horizontalGradient(0f to MutedPurple, 0.45f to MutedTeal, 1f to MutedTeal)
            // The button is enabled only once a folder is set and the name has non-space text.
            WelcomeButton("Create Workspace", workspaceButtonBrush, enabled = newWorkspaceHomeDir.value != null && newWorkspaceName.value.isNotBlank()) {
                // The click handler reads the folder again and stops with a message if none is
                // set.
                val hd = newWorkspaceHomeDir.value
                if (hd == null) { errorMessage.value = "Please choose a home folder first."; return@WelcomeButton }
                // If the folder does not resolve to a workspace, the name is checked against an
                // empty list.
                val existingNames = WorkspaceResolver.resolve(hd)?.spaces?.map { it.name } ?: emptyList()
                val nameErr = WorkspaceCreator.nameError(newWorkspaceName.value, existingNames)
                if (nameErr != null) { errorMessage.value = nameErr; return@WelcomeButton }
                // create gets the untrimmed name, but the success text shows it trimmed. On
                // success the error is cleared and onDirectorySelected runs. On failure the
                // success text is cleared, and "unknown error" is shown when the exception has no
                // message.
                runCatching { WorkspaceCreator.create(hd, newWorkspaceName.value) }.onSuccess { errorMessage.value = null; successMessage.value = "Workspace \"${newWorkspaceName.value.trim()}\" created!"; onDirectorySelected(hd) }.onFailure { errorMessage.value = "Could not create workspace: ${it.message ?: "unknown error"}"; successMessage.value = null }
            }
        }
    }
}
