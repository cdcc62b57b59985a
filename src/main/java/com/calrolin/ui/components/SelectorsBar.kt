/*
 * Lays out the project's selector drop-downs with Variables and Secrets buttons pushed to the
 * right, and opens either editor as a dialog. A single LaunchedEffect reconciles appState with the
 * active project and workspace; each pick writes straight back through appState.setSelectorValue,
 * keyed by selector id. SelectorDropDown and BarButton are private building blocks that own only
 * their own open or closed state.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.model.Selector
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.applyWorkspaceDefaults
import com.calrolin.ui.resetOnSpaceChange

/** One drop-down per selector of the project, and the variables and secrets editors. */
@Composable
internal fun SelectorsBar(appState: AppState, modifier: Modifier = Modifier) {
    val activeSpace by appState.engine.activeSpace.collectAsState()
    // Kept as the State object rather than delegated, since applyWorkspaceDefaults is handed the
    // State itself.
    val workspace = appState.engine.workspaceState.collectAsState()
    // One effect keeps the order: a new project (or a new AppState after a reload) first drops the
    // old choices and loads its stored ones, then every load fills in the selectors still unset.
    LaunchedEffect(appState, activeSpace, workspace.value) {
        // The effect restarts, cancelling any run in progress, whenever appState, the active
        // project or the workspace value changes.
        appState.resetOnSpaceChange()
        appState.applyWorkspaceDefaults(workspace)
    }
    var showVariables by remember { mutableStateOf(false) }
    var showSecrets by remember { mutableStateOf(false) }
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Drop-downs follow the workspace's selector order; a selector with no entry in
        // selectorValues gets null and shows a dash.
        workspace.value.selectors.forEach { selector ->
            SelectorDropDown(selector, appState.selectorValues[selector.id]) { appState.setSelectorValue(selector.id, it) }
        }
        Spacer(Modifier.weight(1f))
        BarButton(Icons.Default.Tune, "Variables") { showVariables = true }
        BarButton(Icons.Default.Key, "Secrets") { showSecrets = true }
    }
    // The dialogs sit outside the Row and close by clearing their own flag through the onDismiss
    // lambda.
    if (showVariables) VariablesDialog(appState) { showVariables = false }
    if (showSecrets) SecretsDialog(appState) { showSecrets = false }
}

/** A pill with the selector's name and chosen option; a click lists the options. */
@Composable
private fun SelectorDropDown(selector: Selector, value: String?, onPick: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The pill reads the selector name, then the chosen option's label: with option (prod,
        // Production), a value of prod shows Production, and a null value shows —.
        Row(
            Modifier.clip(AppRadius.pill).background(AppThemeColors.elevated).clickable { expanded = true }
                .padding(start = 10.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(selector.name + ": ", color = AppThemeColors.textMuted, fontSize = 12.sp)
            // A value no option holds any more shows as itself.
            Text(selector.options.find { it.value == value }?.label ?: value ?: "—", color = AppThemeColors.textPrimary, fontSize = 12.sp)
            Icon(Icons.Default.ArrowDropDown, null, Modifier.size(16.dp), tint = AppThemeColors.textMuted)
        }
        // Picking an option passes its value, not its label, to onPick and closes the menu; a
        // check marks the option equal to the current value, and dismissing only closes.
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            selector.options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label, fontSize = 13.sp) },
                    onClick = { onPick(option.value); expanded = false },
                    leadingIcon = { if (option.value == value) Icon(Icons.Default.Check, null, Modifier.size(16.dp)) },
                )
            }
        }
    }
}

/** A small labelled title-bar button. */
@Composable
private fun BarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple is cut to the rounded AppRadius.sm shape.
    Row(
        Modifier.clip(AppRadius.sm).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon has no content description because the label text beside it already names the
        // button.
        Icon(icon, null, Modifier.size(15.dp), tint = AppThemeColors.textSecondary)
        Text(label, color = AppThemeColors.textSecondary, fontSize = 12.sp)
    }
}
