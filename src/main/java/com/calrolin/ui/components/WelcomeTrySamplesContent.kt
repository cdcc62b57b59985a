/*
 * Asks the user for a folder, copies the bundled sample projects into it and then opens it as the
 * workspace home. If the picker returns null, nothing happens. Otherwise exportSamples settles the
 * outcome. Each of its three branches sets exactly one of errorMessage and successMessage and
 * clears the other.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor

import com.calrolin.ui.AppThemeColors
import com.calrolin.workspace.SampleSpaceExporter
import com.calrolin.workspace.WorkspaceResolver.containsSpace

import java.io.File

/** Welcome page 0: exports the bundled sample projects into a folder the user picks. */
@Composable
internal fun ColumnScope.NewToSynapseContent(
    onDirectorySelected: (File) -> Unit,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
) {
        WelcomeButton(
            text = "Try Sample Projects…",
            brush = SolidColor(AppThemeColors.accent),
            onClick = { pickSpacesDirectory()?.let { exportSamples(it, onDirectorySelected, errorMessage, successMessage) } },
        )
}

/** Exports the samples into [dir] and hands [dir] on once it holds a project. */
internal fun exportSamples(
    dir: File,
    onDirectorySelected: (File) -> Unit,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
) {
        // A null result means the bundled samples could not be found. A non-null result is not
        // taken as proof of success.
        val result = SampleSpaceExporter.export(dir)

        if (result == null) {
            errorMessage.value = "Could not find bundled sample workspaces."
            successMessage.value = null
        } else if (containsSpace(dir)) {
            errorMessage.value = null
            successMessage.value = "Sample workspaces exported."
            // The success message is set before the callback hands the folder on.
            onDirectorySelected(dir)
        } else {
            errorMessage.value = "Export finished but no valid workspaces were found."
            successMessage.value = null
        }
}
