package com.calrolin.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import com.calrolin.ui.AppThemeColors
import com.calrolin.workspace.AppConfig
import java.io.File

/**
 * Shown when the saved spaces directory holds no project: the user picks another folder
 * that does, which is saved like the Welcome screen's choice and handed to [onDirectorySelected].
 */
@Composable
fun WindowScope.InvalidSpacesScreen(
    nativeChrome: Boolean,
    state: WindowState,
    onClose: () -> Unit,
    onDirectorySelected: (File) -> Unit,
) {
    val savedDirectory = remember { AppConfig.load()?.spacesDirectory }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val existingHomeDir = remember { mutableStateOf<File?>(null) }
    WelcomeFrame(nativeChrome, state, onClose) {
        WelcomeCard(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            icon = Icons.Outlined.FolderOpen,
            accentColor = AppThemeColors.warning,
            title = "No projects found",
            subtitle = "${savedDirectory ?: "The saved folder"} holds no project. Select another Synapse home folder.",
        ) {
            AlreadyHaveCollectionsContent({ dir -> chooseSpacesDirectory(dir, onDirectorySelected) }, existingHomeDir, errorMessage, successMessage)
        }
        WelcomeMessages(errorMessage.value, successMessage.value)
    }
}
