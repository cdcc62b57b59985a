/*
 * Draws the bar of open request tabs from `appState.tabs`, followed by a fixed slot for the last
 * save's outcome and the Save button. It also provides the dialog for closing tabs that have
 * unsaved changes. The tab row scrolls sideways through one `ScrollState`. Horizontal drags feed
 * it through `horizontalScroll`, and vertical wheel turns feed it through a `WheelToStripState`
 * built on that same state. Each tab reads its active, preview and dirty state from `RequestTab`
 * and `appState.tabs`, and calls back into `AppState` to activate, pin or close the tab.
 * `PendingCloseDialog` shows only while `appState.pendingClose` is set. It ends that state through
 * `cancelClose`, `discardAndClose` or `saveAndClose`.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.state.RequestTab
import kotlinx.coroutines.delay

/** The strip of open request tabs, with the Save control and the last save's outcome at its end. */
@Composable
internal fun RequestTabStrip(appState: AppState) {
    // The same scroll state is shared by the sideways scroll and the wheel adapter, so both move
    // the same offset.
    val strip = rememberScrollState()
    // A plain wheel turn scrolls the strip sideways too; reversed like any vertical scroll.
    val wheel = remember(strip) { WheelToStripState(strip) }
    Row(
        Modifier.fillMaxWidth().height(36.dp).background(AppThemeColors.surface),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the tabs all the width the outcome slot and the Save button leave.
        // Tabs beyond that width scroll instead of pushing those controls out of view.
        Row(
            Modifier.weight(1f).fillMaxHeight()
                .scrollable(wheel, Orientation.Vertical, reverseDirection = true)
                .horizontalScroll(strip),
        ) {
            // `key(tab.id)` ties each item's remembered state, such as its bring-into-view
            // requester, to the tab itself rather than to its position. Closing or reordering tabs
            // therefore does not hand one tab's state to another.
            appState.tabs.tabs.forEach { tab -> key(tab.id) { RequestTabItem(appState, tab) } }
        }
        // A slot of its own, as wide as the longer outcome: the strip keeps its width, so the
        // text never covers a tab.
        Box(Modifier.width(76.dp), contentAlignment = Alignment.CenterEnd) {
            // `saveOutcome` has three states: true shows "Saved", false shows "Save failed", and
            // null leaves the slot empty.
            when (appState.saveOutcome) {
                true -> Text("Saved", color = AppThemeColors.teal, fontSize = 12.sp)
                false -> Text("Save failed", color = AppThemeColors.rose, fontSize = 12.sp)
                null -> {}
            }
        }
        // "Saved" is a passing confirmation; a failure stays until the next attempt.
        LaunchedEffect(appState.saveOutcome) {
            // The effect restarts whenever `saveOutcome` changes, so a change during the 2.5 s
            // wait cancels the pending clear. Only a `true` outcome is ever cleared here.
            if (appState.saveOutcome == true) {
                delay(2500)
                appState.clearSaveOutcome()
            }
        }
        // Saving needs an active tab, and the button stays disabled while there is none.
        TextButton(onClick = { appState.saveCurrentRequest() }, enabled = appState.activeTab != null) {
            Icon(Icons.Outlined.Save, null, Modifier.padding(end = 4.dp).size(16.dp))
            Text("Save", fontSize = 13.sp)
        }
    }
}

/**
 * One tab: method, title (italic while a preview), a dot while dirty, and its close button.
 * A double click pins a preview tab; the active tab scrolls into view.
 */
@Composable
private fun RequestTabItem(appState: AppState, tab: RequestTab) {
    // A tab is active when its id equals the strip's `activeId`. Only the active tab gets the
    // window background and primary text colour.
    val active = tab.id == appState.tabs.activeId
    // `pointerInput(Unit)` below never restarts, so it reads the close action through this updated
    // state. A middle click therefore always closes the tab value from the latest composition.
    val close = rememberUpdatedState({ appState.closeTab(tab) })
    // The requester is remembered per item, and the surrounding `key` keeps it with the same tab.
    val inView = remember { BringIntoViewRequester() }
    // Also a tab just opened at the end of a full strip.
    LaunchedEffect(active) { if (active) inView.bringIntoView() }
    // The background and the click handlers come before the padding, so the whole tab, padding
    // included, is coloured and clickable.
    Row(
        Modifier.fillMaxHeight()
            .bringIntoViewRequester(inView)
            .background(if (active) AppThemeColors.bg else Color.Transparent)
            .pointerInput(Unit) { awaitPointerEventScope { awaitMiddleClickClose(close) } }
            .combinedClickable(onDoubleClick = if (tab.preview) ({ appState.pinTab(tab) }) else null) { appState.activateTab(tab) }
            .padding(start = 12.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val method = tab.draft.method
        Text(method.name, color = methodColor(method), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // The title is capped at 180dp on one line and ends with an ellipsis when longer, so one
        // long name cannot take over the strip.
        Text(
            tab.title,
            Modifier.widthIn(max = 180.dp),
            color = if (active) AppThemeColors.textPrimary else AppThemeColors.textSecondary,
            fontSize = 13.sp,
            fontStyle = if (tab.preview) FontStyle.Italic else FontStyle.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The dot appears only while the tab has unsaved changes.
        if (tab.isDirty) Dot(AppThemeColors.accent, 7.dp)
        // The close icon calls `closeTab` just as a middle click does.
        Icon(
            Icons.Outlined.Close,
            "Close tab",
            Modifier.size(18.dp).clip(AppRadius.xs).clickable { appState.closeTab(tab) }.padding(2.dp),
            tint = AppThemeColors.textMuted,
        )
    }
}

/** The unsaved-changes prompt for AppState.pendingClose. */
@Composable
internal fun PendingCloseDialog(appState: AppState) {
    // The dialog is drawn only while a close is pending, and nothing is composed otherwise.
    val pending = appState.pendingClose ?: return
    // The titles are quoted and joined with commas. For example, tabs "A" and "B" give "\"A\",
    // \"B\" have unsaved changes", while a single tab uses "has".
    val names = pending.tabs.joinToString(", ") { "\"${it.title}\"" }
    // Dismissing the dialog by clicking outside it does the same as Cancel, so the tabs stay open.
    ActionDialog(
        "Unsaved changes",
        "$names ${if (pending.tabs.size == 1) "has" else "have"} unsaved changes.",
        listOf(
            DialogAction("Cancel", AppThemeColors.textSecondary, onClick = appState::cancelClose),
            DialogAction("Discard", AppThemeColors.rose, onClick = appState::discardAndClose),
            DialogAction("Save", AppThemeColors.accent, Icons.Outlined.Save, onClick = appState::saveAndClose),
        ),
        onDismiss = appState::cancelClose,
    )
}
