/*
 * Shows the app's support page in a separate themed dialog window. SupportDialog gives a 560 by
 * 580 dp size and the SupportWebContent body to SynapseDialogWindow, which wraps any content in
 * the app colour scheme and background surface. Neither function closes the window itself: the
 * close button calls the caller's onDismiss, and the caller must stop composing the dialog for it
 * to disappear.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindow
import com.calrolin.BuildInfo
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.getAppColorScheme

@Composable
fun SupportDialog(onDismiss: () -> Unit) {
    SynapseDialogWindow(
        title = "Synapse — Support Us",
        onDismiss = onDismiss,
        state = rememberFittedDialogState(560.dp, 580.dp),
    ) {
        SupportWebContent()
    }
}

/** A dialog window in the app's theme: its own window, closed by the window's close button. */
@Composable
fun SynapseDialogWindow(
    title: String,
    onDismiss: () -> Unit,
    state: DialogState,
    content: @Composable () -> Unit,
) {
    // onCloseRequest is the only path to onDismiss here, so the window stays open until the caller
    // drops this composable from composition.
    DialogWindow(onCloseRequest = onDismiss, state = state, title = title) {
        MaterialTheme(colorScheme = getAppColorScheme()) {
            // The Surface fills the whole window with the app background and sets the default
            // content colour for any Text that names no colour of its own.
            Surface(Modifier.fillMaxSize(), color = AppThemeColors.bg, contentColor = AppThemeColors.textPrimary) {
                content()
            }
        }
    }
}

/** The support page: the app, its version, and how users can help it along. */
@Composable
fun SupportWebContent() {
    // verticalScroll comes before padding, so the 32 dp padding scrolls with the content and the
    // last paragraph stays reachable in a short window.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The logo is decorative, so a null contentDescription keeps accessibility services from
        // announcing it.
        Image(rememberSynapseLogo(72.dp), contentDescription = null)
        Text("Synapse", color = AppThemeColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("Version ${BuildInfo.version}", color = AppThemeColors.textMuted, fontSize = 12.sp)
        Text(
            "Synapse is a desktop HTTP API client that keeps your requests as plain JSON files " +
                "in your own folders. Thank you for using it!",
            color = AppThemeColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            "The best support is to keep using Synapse, tell your colleagues about it, and share " +
                "what works and what does not.",
            color = AppThemeColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
