/*
 * Builds the title bar's right-hand controls: a layout toggle, a notification bell, and a menu
 * whose entries come from TitleBarAction. A menu click goes through runTitleBarAction on AppState.
 * That call either flips and persists the theme or sets one of the showSupport, showInfo or
 * showExport flags. TitleBarMenu reads those flags to show the matching dialog, and each dialog's
 * dismiss callback clears its flag again. The bell reads NotificationCenter's history flow and
 * writes back through its markSeen, markAllSeen, dismissAll, remove and clear calls. The export
 * dialog keeps its chosen folder in AppConfig and reports each export as an ExportStatus message.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.engine.NotificationCenter
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.workspace.AiSkillsExporter
import com.calrolin.workspace.AppConfig
import java.io.File

/** THEME, SUPPORT, INFO, EXPORT, the layout toggle and the notifications bell. */
@Composable
internal fun TitleBarMenu(appState: AppState, notifications: NotificationCenter) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The toggle's icon and tooltip describe the layout a click switches to, not the current
        // one: while horizontalLayout is true it offers to stack the response under the editor.
        TitleBarIcon(
            if (appState.horizontalLayout) Icons.Default.ViewAgenda else Icons.Default.ViewColumn,
            if (appState.horizontalLayout) "Stack the response under the editor" else "Put the response beside the editor",
        ) { appState.toggleLayout() }
        NotificationBell(notifications)
        Box {
            // The open flag lives inside this Box so the DropdownMenu opens from the menu button;
            // it is remembered across recompositions and starts closed.
            var open by remember { mutableStateOf(false) }
            TitleBarIcon(Icons.Default.Menu, "Menu") { open = true }
            DropdownMenu(open, onDismissRequest = { open = false }) {
                // There is one item per TitleBarAction entry, in declaration order. The when below
                // is used as a value and has no else, so a new entry will not compile until it
                // gets a label and an icon.
                TitleBarAction.entries.forEach { action ->
                    val (label, icon) = when (action) {
                        // The THEME label names the theme a click switches to, read from
                        // AppThemeColors.isDark when the menu composes.
                        TitleBarAction.THEME ->
                            if (AppThemeColors.isDark) "Light theme" to Icons.Default.LightMode else "Dark theme" to Icons.Default.DarkMode
                        TitleBarAction.SUPPORT -> "Support Synapse" to Icons.Default.Favorite
                        TitleBarAction.INFO -> "Documentation" to Icons.AutoMirrored.Filled.MenuBook
                        TitleBarAction.EXPORT -> "Export AI skills…" to Icons.Default.AutoAwesome
                    }
                    // The menu is closed first, then the action runs on AppState.
                    DropdownMenuItem(
                        text = { Text(label, fontSize = 13.sp) },
                        leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp)) },
                        onClick = { open = false; appState.runTitleBarAction(action) },
                    )
                }
            }
        }
    }
    // The dialogs sit outside the Row and depend only on their flags, not on the menu being open.
    // The menu never clears a flag; only each dialog's onDismiss does.
    if (appState.showSupport) SupportDialog { appState.showSupport = false }
    if (appState.showInfo) DocsDialog { appState.showInfo = false }
    if (appState.showExport) ExportSkillsDialog { appState.showExport = false }
}

/** Runs a title-bar menu [action]: THEME flips the theme and keeps it, the others open their dialog. */
internal fun AppState.runTitleBarAction(action: TitleBarAction) {
    // SUPPORT, INFO and EXPORT only set a flag, which TitleBarMenu reads to compose the matching
    // dialog.
    when (action) {
        TitleBarAction.THEME -> {
            // The flag is flipped before saving, so the value written to the config is the newly
            // chosen theme.
            AppThemeColors.isDark = !AppThemeColors.isDark
            // Kept in the config, so the next start opens in the chosen theme.
            AppConfig.saveDarkMode(AppThemeColors.isDark)
        }
        TitleBarAction.SUPPORT -> showSupport = true
        TitleBarAction.INFO -> showInfo = true
        TitleBarAction.EXPORT -> showExport = true
    }
}

/** A small title-bar button; [description] shows as its tooltip. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TitleBarIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    // The tooltip shows the same text the icon uses as its contentDescription, so the hover hint
    // and the accessible label never differ.
    TooltipArea(tooltip = {
        Text(
            description,
            color = AppThemeColors.textPrimary,
            fontSize = 12.sp,
            modifier = Modifier.clip(AppRadius.sm).background(AppThemeColors.elevatedHi).padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }) {
        // The clip comes before clickable so the press ripple follows the rounded corners. The
        // padding after clickable makes the hit area 28 dp square (5 + 18 + 5) around the 18 dp
        // glyph.
        Icon(
            icon,
            contentDescription = description,
            tint = AppThemeColors.textSecondary,
            modifier = Modifier.clip(AppRadius.sm).clickable(onClick = onClick).padding(5.dp).size(18.dp),
        )
    }
}

/** The bell: the unseen count as its badge; a click opens the history, newest first. */
@Composable
private fun NotificationBell(notifications: NotificationCenter) {
    // collectAsState recomposes the bell on each new history list, so the badge count and the
    // dropdown follow every post, mark or removal.
    val history by notifications.history.collectAsState()
    // unseen counts every entry not marked seen, dismissed ones included; for example, three
    // entries with one seen give a badge of 2.
    val unseen = history.count { !it.seen }
    var open by remember { mutableStateOf(false) }
    Box {
        // When unseen is 0 the badge lambda draws nothing, so no "0" badge appears.
        BadgedBox(badge = { if (unseen > 0) Badge { Text("$unseen") } }) {
            TitleBarIcon(Icons.Default.Notifications, "Notifications") { open = true }
        }
        DropdownMenu(open, onDismissRequest = { open = false }, modifier = Modifier.width(400.dp)) {
            Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Notifications", color = AppThemeColors.textPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Each button is disabled when it would change nothing: Mark all seen needs an
                // unseen entry, Dismiss all needs an entry not yet dismissed, and Clear needs any
                // entry at all.
                TextButton(onClick = notifications::markAllSeen, enabled = unseen > 0) { Text("Mark all seen", fontSize = 12.sp) }
                TextButton(onClick = notifications::dismissAll, enabled = history.any { !it.dismissed }) { Text("Dismiss all", fontSize = 12.sp) }
                TextButton(onClick = notifications::clear, enabled = history.isNotEmpty()) { Text("Clear", fontSize = 12.sp) }
            }
            // The empty message stands in for the list; the forEach below then draws no cards.
            if (history.isEmpty()) {
                Text("Nothing yet.", color = AppThemeColors.textMuted, fontSize = 13.sp, modifier = Modifier.padding(14.dp))
            }
            // A click on an entry marks it seen; its close button takes it out of the history.
            history.forEach { notification ->
                NotificationCard(
                    notification,
                    Modifier.padding(horizontal = 8.dp, vertical = 4.dp).clickable { notifications.markSeen(notification.id) },
                    showTime = true,
                    closeLabel = "Remove",
                    onClose = { notifications.remove(notification.id) },
                )
            }
        }
    }
}

/** EXPORT: copies the bundled AI skills into a folder the user picks, remembered for next time. */
@Composable
private fun ExportSkillsDialog(onDismiss: () -> Unit) {
    // The starting folder is read from AppConfig once, when the dialog first composes. With no
    // config or no saved folder, dir is null and Export stays disabled.
    var dir by remember { mutableStateOf(AppConfig.load()?.aiSkillsDirectory?.let(::File)) }
    // status is null until an export runs, and it is reset to null when another folder is picked,
    // so an old result never shows beside a new folder.
    var status by remember { mutableStateOf<ExportStatus?>(null) }
    SynapseDialogWindow("Synapse — Export AI skills", onDismiss, rememberFittedDialogState(560.dp, 380.dp)) {
        Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Export AI skills", color = AppThemeColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Copies the skills ${AiSkillsExporter.SKILLS.joinToString()} into your AI assistant's skills " +
                    "folder, so it can import, validate and explain Synapse workspaces.",
                color = AppThemeColors.textSecondary,
                fontSize = 13.sp,
            )
            // pickAiSkillsDirectory is given the current folder. A null result changes nothing:
            // dir, status and the saved config stay as they were.
            FolderSelectRow(dir, AppThemeColors.accent) {
                pickAiSkillsDirectory(dir)?.let {
                    dir = it
                    status = null
                    // The folder is saved as soon as it is picked, before any export, so it is
                    // remembered even if no export follows.
                    AppConfig.saveAiSkillsDirectory(it.absolutePath)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The export runs synchronously inside the click handler, and its outcome replaces
                // status; dir?.let leaves status null if dir is null.
                Button(onClick = { status = dir?.let(::exportAiSkills) }, enabled = dir != null) { Text("Export") }
                Spacer(Modifier.width(14.dp))
                status?.let {
                    // Failures show in rose and successes in teal, both taken from
                    // ExportStatus.failed.
                    Text(it.message, color = if (it.failed) AppThemeColors.rose else AppThemeColors.teal, fontSize = 13.sp)
                }
            }
        }
    }
}

/** Runs [AiSkillsExporter] into [dir] and words the result. */
private fun exportAiSkills(dir: File): ExportStatus =
    runCatching { AiSkillsExporter.export(dir) }.fold(
        onSuccess = {
            if (it == null) ExportStatus("The AI skills are missing from this build.", failed = true)
            else ExportStatus("Exported ${AiSkillsExporter.SKILLS.size} skills to ${dir.absolutePath}.", failed = false)
        },
        onFailure = { ExportStatus("Could not export: ${it.message ?: it.javaClass.simpleName}", failed = true) },
    )
