package com.calrolin.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor

import com.calrolin.ui.AppThemeColors
import com.calrolin.workspace.SampleSpaceExporter

import java.io.File

private class WelcomeTrySamplesContent(
    private val onDirectorySelected: (File) -> Unit,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        WelcomeButton(
            text = "Try Sample Projects…",
            brush = SolidColor(AppThemeColors.accent),
            onClick = { exportSamples() },
        )
    }

    private fun exportSamples() {
        // Cancelling the picker returns early and leaves both messages unchanged.
        val dir = pickSpacesDirectory() ?: return
        val result = SampleSpaceExporter.export(dir)

        // A null result means the bundled samples were missing; any other result is still checked
        // on disk below.
        if (result == null) {
            errorMessage.value = "Could not find bundled sample workspaces."
            successMessage.value = null
        } else if (containsSpace(dir)) {
            errorMessage.value = null
            successMessage.value = "Sample workspaces exported."
            // Reached only once the directory holds at least one workspace, so the callback never
            // receives an empty folder.
            onDirectorySelected(dir)
        } else {
            errorMessage.value = "Export finished but no valid workspaces were found."
            successMessage.value = null
        }
    }
}
