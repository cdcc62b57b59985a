/*
 * Shows and edits the active project's secrets through appState.engine.secretsStore, keyed by the
 * project's directory. Every button sends its store call through one local run helper, which turns
 * the call's returned text, or its thrown error, into the status line at the bottom. The store's
 * secrets flow drives the empty notice, whether Export and Delete all are enabled, and the count
 * in the confirmation, while the rows themselves list store.keys(). Delete all goes through a
 * second, confirming dialog before the store is touched.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import java.io.File

/**
 * The active project's secrets: their names (never their values), add and remove, `.env` import
 * and export, and delete all. Each action's outcome shows as a [SecretsStatus].
 */
@Composable
internal fun SecretsDialog(appState: AppState, onDismiss: () -> Unit) {
    // Both flows are collected as state, so a change of active project or of the stored secrets
    // recomposes the dialog.
    val store = appState.engine.secretsStore
    val space by appState.engine.activeSpace.collectAsState()
    val secrets by store.secrets.collectAsState()
    // Null until the first action, so no status line shows when the dialog opens; each later
    // action replaces it.
    var status by remember { mutableStateOf<SecretsStatus?>(null) }
    var name by remember { mutableStateOf("") }
    var value by remember { mutableStateOf("") }
    var confirmDeleteAll by remember { mutableStateOf(false) }
    // A failed action reports its error in the same place.
    val run = { action: () -> String ->
        status = runCatching(action).fold({ SecretsStatus(true, it) }, { SecretsStatus(false, it.message ?: it.toString()) })
    }
    SynapseDialogWindow("Secrets — ${space.name}", onDismiss, rememberFittedDialogState(640.dp, 560.dp)) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Secrets are kept encrypted on this computer, outside the project folder. " +
                    "Use one in a request as {{secrets.NAME}}; responses show it masked.",
                color = AppThemeColors.textMuted, fontSize = 12.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SynapseTextField(name, { name = it }, Modifier.weight(1f), label = "Name")
                SynapseTextField(value, { value = it }, Modifier.weight(1f), label = "Value")
                // Add stays disabled until the name has a non-blank character; the name is trimmed
                // but the value is stored as typed. The fields are cleared only after put returns,
                // so a thrown error keeps the input for another try.
                TextButton(enabled = name.isNotBlank(), onClick = {
                    run {
                        store.put(space.directory, name.trim(), value)
                        "Saved ${name.trim()}.".also { name = ""; value = "" }
                    }
                }) { Text("Add") }
            }
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                if (secrets.isEmpty()) Text("This project has no secrets yet.", color = AppThemeColors.textSecondary, fontSize = 13.sp)
                // Rows come from store.keys() in String order, which is case-sensitive: keys token
                // and API_KEY list as API_KEY, then token.
                store.keys().sorted().forEach { key ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(key, color = AppThemeColors.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // A fixed mask stands in for every value; the dialog never reads a value
                        // back.
                        Text("••••••••", color = AppThemeColors.textMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        IconButton(onClick = { run { store.remove(space.directory, key); "Removed $key." } }) {
                            Icon(Icons.Default.Delete, "Remove $key", Modifier.size(16.dp), tint = AppThemeColors.textMuted)
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null pick skips the action and leaves the status as it was; otherwise the
                // message names the count that importEnv returns.
                TextButton(onClick = {
                    pickImportSecretsEnvFile(space.directory)?.let { file ->
                        run { "Imported ${store.importEnv(space.directory, file)} secrets from ${file.name}." }
                    }
                }) { Text("Import .env") }
                // Export is off while the secrets flow is empty; the status reports the path
                // File(dir, id + "_secrets.env"), so id web in dir /tmp gives
                // /tmp/web_secrets.env.
                TextButton(enabled = secrets.isNotEmpty(), onClick = {
                    pickExportSecretsEnvFileDirectory()?.let { dir ->
                        // The directory name, unlike the display name, is always a valid file name.
                        run { "Exported ${store.exportEnv(dir, space.id)} secrets to ${File(dir, "${space.id}_secrets.env").path}." }
                    }
                }) { Text("Export .env") }
                Spacer(Modifier.weight(1f))
                // This only opens the confirmation below; nothing is deleted here.
                TextButton(enabled = secrets.isNotEmpty(), onClick = { confirmDeleteAll = true }) {
                    Text("Delete all", color = if (secrets.isNotEmpty()) AppThemeColors.danger else AppThemeColors.textMuted)
                }
            }
            status?.let { Text(it.message, color = if (it.ok) AppThemeColors.teal else AppThemeColors.rose, fontSize = 12.sp) }
        }
        if (confirmDeleteAll) {
            ActionDialog(
                "Delete all secrets?",
                "Every secret of ${space.name} (${secrets.size}) is removed from this computer; requests that use one stop resolving.",
                listOf(
                    DialogAction("Cancel", AppThemeColors.textSecondary) { confirmDeleteAll = false },
                    DialogAction("Delete all", AppThemeColors.danger, Icons.Default.DeleteForever) {
                        // The flag is cleared before deleteAll runs, so the confirmation closes
                        // even when the call throws, and its error lands in the status line.
                        confirmDeleteAll = false
                        run { "Deleted ${store.deleteAll(space.directory)} secrets." }
                    },
                ),
                onDismiss = { confirmDeleteAll = false },
            )
        }
    }
}
