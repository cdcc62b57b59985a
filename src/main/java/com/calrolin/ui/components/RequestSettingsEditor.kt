/*
 * Draws the Settings and Dependencies parts of the request editor. Every control changes the
 * request through `edit`, which is given a function from the current draft to a new copy, so each
 * change replaces the whole draft value. `DependenciesSection` reads the workspace from the
 * engine's state flow. It lists the offered dependencies grouped by folder and still shows ticked
 * ids that are no longer offered, so they can be unticked. It then shows the chain that `AppState`
 * resolves for the active tab, or the reason there is none. `DependencyRow` is the shared row for
 * both offered and leftover dependencies.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.engine.DependencyChain
import com.calrolin.engine.allRequests
import com.calrolin.model.HttpMethod
import com.calrolin.model.RequestSettings
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.state.HttpVersion
import com.calrolin.ui.state.RequestDraft
import com.calrolin.ui.state.RequestTab

/**
 * The two toggles flip the value found in the draft that `edit` passes in (`it`), not the `draft`
 * this composition captured, so the new value is worked out from the draft being edited.
 */
@Composable
internal fun SettingsSection(draft: RequestDraft, edit: DraftEdit) {
    SectionLabel("HTTP version")
    // Each pill pairs a label with its `HttpVersion`, and the pill equal to `draft.httpVersion`
    // shows as picked.
    ChoicePills(listOf("HTTP/1.1" to HttpVersion.Http11, "HTTP/2" to HttpVersion.Http2), draft.httpVersion) { v -> edit { it.copy(httpVersion = v) } }
    CheckToggle(draft.followRedirects, { edit { it.copy(followRedirects = !it.followRedirects) } }, "Follow redirects")
    CheckToggle(draft.cookiesEnabled, { edit { it.copy(cookiesEnabled = !it.cookiesEnabled) } }, "Send and keep cookies")
    // `take(9)` keeps at most nine digits, so the largest value is 999,999,999, which fits an Int,
    // and `toIntOrNull` fails only on an empty string. For example, "12a34" becomes 1234, and ""
    // becomes null.
    LabeledField(
        "Timeout (ms, ${RequestSettings.TIMEOUT_MIN_MS}–${RequestSettings.TIMEOUT_MAX_MS})",
        draft.timeoutMs?.toString() ?: "",
        // Only digits are kept; an empty field means the default timeouts.
        { text -> edit { it.copy(timeoutMs = text.filter(Char::isDigit).take(9).toIntOrNull()) } },
        "default: 30 s connect, 60 s read",
    )
}

/**
 * The requests this one depends on, picked from [AppState.dependencyOptions] by folder, the
 * send-with-dependencies switch, and the chain a send would run (or why it cannot).
 */
@Composable
internal fun DependenciesSection(appState: AppState, tab: RequestTab, draft: RequestDraft, edit: DraftEdit) {
    // `collectAsState` makes the section recompose whenever the workspace changes, so the options
    // and the lookups below always use the current collection.
    val workspace = appState.engine.workspaceState.collectAsState().value
    val options = appState.dependencyOptions(workspace.collectionRoot)
    // The id is added when it is absent and removed when it is present, so ticking through this
    // function never adds the same id twice.
    fun toggle(id: String) = edit { it.copy(dependencies = if (id in it.dependencies) it.dependencies - id else it.dependencies + id) }
    // The send-with-dependencies flag belongs to the tab, not the draft, so it is changed through
    // `AppState` rather than through `edit`.
    CheckToggle(tab.sendWithDependencies, appState::toggleSendWithDependencies, "Send with dependencies")
    // `groupBy` keeps folders in the order they first appear in `options`. The empty folder name,
    // used for requests at the top level, is shown as "Collection".
    options.groupBy { it.folder }.forEach { (folder, group) ->
        SectionLabel(folder.ifEmpty { "Collection" })
        group.forEach { option -> DependencyRow(option.id in draft.dependencies, option.method, option.name) { toggle(option.id) } }
    }
    // A dependency not offered can still be unticked: a request that would close a loop shows as
    // itself, an id no request has any more as not found.
    val requests = workspace.collectionRoot.allRequests()
    // These are ticked ids that have no offered option. Only they get extra rows, so no dependency
    // is listed twice.
    draft.dependencies.filter { id -> options.none { it.id == id } }.forEach { id ->
        val request = requests.firstOrNull { it.id == id }
        // When no request has the id any more, only a ticked box labelled with the raw id is left.
        // Unticking it removes the id from the draft.
        if (request == null) CheckToggle(true, { toggle(id) }, "$id (not found)")
        else DependencyRow(true, request.method, request.name) { toggle(id) }
    }
    // `Invalid` shows its message in red. A `Resolved` chain with no dependencies shows nothing,
    // and `null` also shows nothing.
    when (val chain = appState.activeDependencyChain()) {
        is DependencyChain.Invalid -> Text(chain.message, color = AppThemeColors.rose, fontSize = 12.sp)
        is DependencyChain.Resolved -> if (chain.dependencies.isNotEmpty()) {
            SectionLabel("Sent first, in this order")
            // The numbers start at 1 and follow the chain's own order. For example, a chain of two
            // requests shows "1. …" and then "2. …".
            chain.dependencies.forEachIndexed { i, request ->
                Text("${i + 1}. ${request.name}", color = AppThemeColors.textSecondary, fontSize = 12.sp)
            }
        }
        null -> {}
    }
}

/** One dependency: its tick, method and name. */
@Composable
private fun DependencyRow(checked: Boolean, method: HttpMethod, name: String, onToggle: () -> Unit) {
    // The method text has a fixed width of 56dp, so names line up whatever the method name's
    // length.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        CheckToggle(checked, onToggle)
        Text(method.name, Modifier.width(56.dp), color = methodColor(method), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(name, color = AppThemeColors.textPrimary, fontSize = 12.sp)
    }
}
