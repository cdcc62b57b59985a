package com.calrolin.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow

/**
 * Resource names must match the bundled files exactly, including the mix of underscores and ". "
 * prefixes.
 */
private val DOCS = listOf(
    DocEntry("About", "texts/1_ABOUT_APP.md", Icons.Default.Info),
    DocEntry("First Steps", "texts/2_FIRST_STEPS.md", Icons.Default.PlayArrow),
    DocEntry("FAQ", "texts/3. FAQ.md", Icons.AutoMirrored.Filled.HelpOutline),
    DocEntry("Privacy Policy", "texts/4. PRIVACY_POLICY.md", Icons.Default.PrivacyTip),
    DocEntry("Terms of Use", "texts/5. TERMS_OF_USE.md", Icons.Default.Gavel)
)

private fun loadDoc(resource: String): String {
    // Classpath paths here have no leading slash, as class-loader lookups require.
    val loader = Thread.currentThread().contextClassLoader
    // A missing resource yields an italic markdown placeholder instead of throwing. The reader is
    // closed by use.
    return loader.getResourceAsStream(resource)?.bufferedReader()?.use { it.readText() }
        ?: "_Document not found: ${resource}_"
}

@Composable
fun DocsDialog(onDismiss: () -> Unit) {
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberFittedDialogState(width = 1100.dp, height = 780.dp),
        title = "Synapse — Documentation"
    ) {
        DocsMarkdownPage()
    }
}
