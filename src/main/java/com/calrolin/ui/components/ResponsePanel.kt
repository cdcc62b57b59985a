/*
 * Draws the response side of the window: Send or Cancel, the status line with its action icons,
 * dependency chain progress, and the Body, Headers and History tabs, plus two large dialogs.
 * `ResponsePanel` collects the engine's flows (live state, its owner, last failures, chain
 * progress and secrets) and reads the selected request's history from the request cache. It merges
 * them through `responseStateFor` into one `ExecutionState`, from which every child draws. Secret
 * values are masked through a `SecretsView` built over the secrets store, and the eye icon
 * switches the masking. Opening find-in-body and the global history is driven by counters on
 * `AppState`, which the panel compares with the last value it saw. Saving a body and opening it in
 * the browser run on `Dispatchers.IO` in a coroutine scope tied to the composition.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrolin.engine.AppEngine
import com.calrolin.engine.ChainProgress
import com.calrolin.engine.ChainStepStatus
import com.calrolin.engine.ExecutionState
import com.calrolin.engine.HistoryEntry
import com.calrolin.engine.HttpResponse
import com.calrolin.engine.browserServedContentType
import com.calrolin.engine.contentKindFor
import com.calrolin.engine.contentType
import com.calrolin.engine.openInBrowser
import com.calrolin.engine.opensInBrowser
import com.calrolin.engine.responseStateFor
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.requestHistoryIfChainFailed
import com.calrolin.workspace.AppConfig
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The order of the entries is the order of the tabs in the tab row.
 */
private enum class ResponseTab(val label: String) { Body("Body"), Headers("Headers"), History("History") }

/**
 * Hands the project's `formatBodyCharsMax` to the body highlighter, read afresh on every render
 * so a project switch or an edited workspace.json applies to the next body.
 */
internal fun followFormatBodyCap(engine: AppEngine) {
    // The assigned lambda reads the workspace state each time it is called, not once here. Because
    // the source is one top-level variable, the engine passed most recently is the one that is
    // read.
    formatBodyCharsMaxSource = { engine.workspaceState.value.config.effectiveFormatBodyCharsMax }
}

/**
 * The response panel beside the editor: Send/Cancel, the outcome of the active request
 * ([responseStateFor] over the engine's live run, its history and its last failure), a running
 * dependency chain, and the body, headers and history of the response.
 */
@Composable
internal fun ResponsePanel(appState: AppState, modifier: Modifier = Modifier) {
    // Each `collectAsState` below recomposes the panel when its flow emits, so the status, chain
    // and secrets stay current.
    val engine = appState.engine
    val live by engine.executionState.collectAsState()
    val owner by engine.executionOwner.collectAsState()
    val failures by engine.lastFailures.collectAsState()
    val chain by engine.chainProgress.collectAsState()
    val secretValues by engine.secretsStore.secrets.collectAsState()
    // This is null when no request is selected. History then stays empty and the body tab asks the
    // user to open a request.
    val requestId = appState.selectedRequest?.id
    // The cache is no flow, but every run that adds to it also changes the live state.
    val history = remember(requestId, live) { requestId?.let(engine.requestCache::getHistory).orEmpty() }
    // This one state drives the Send or Cancel choice, the status line, the body tab and the
    // icons.
    val state = responseStateFor(requestId, live, owner, history, failures)
    // A response exists only when the state is `Done`. The Headers tab, the dialogs and the file
    // actions all depend on it.
    val response = (state as? ExecutionState.Done)?.response
    // Keyed on the engine, so the cap source is set again only when the engine instance changes.
    LaunchedEffect(engine) { followFormatBodyCap(engine) }
    // This runs again on every change to the chain progress or its owner.
    LaunchedEffect(chain, owner) { appState.requestHistoryIfChainFailed(chain, owner) }

    // Secrets start out hidden each time the panel enters composition.
    var hideSecrets by remember { mutableStateOf(true) }
    val secrets = SecretsView(engine.secretsStore, secretValues, hideSecrets) { hideSecrets = it }
    var tab by remember { mutableStateOf(ResponseTab.Body) }
    val search = remember { BodySearchState() }
    var showGlobalHistory by remember { mutableStateOf(false) }
    var showHeaders by remember { mutableStateOf(false) }
    // The signals count up: only a change seen while the panel is shown asks for something.
    var seenFind by remember { mutableStateOf(appState.findInBodySignal) }
    // The effect also runs on first composition. The equality check makes that first run a no-op.
    LaunchedEffect(appState.findInBodySignal) {
        if (appState.findInBodySignal == seenFind) return@LaunchedEffect
        seenFind = appState.findInBodySignal
        // The Body tab is selected first so that the search bar opens over the body it searches.
        tab = ResponseTab.Body
        search.openBar()
    }
    // This works like the find counter, but a change opens the global history dialog.
    var seenHistory by remember { mutableStateOf(appState.showGlobalHistorySignal) }
    LaunchedEffect(appState.showGlobalHistorySignal) {
        if (appState.showGlobalHistorySignal == seenHistory) return@LaunchedEffect
        seenHistory = appState.showGlobalHistorySignal
        showGlobalHistory = true
    }

    Column(modifier.background(AppThemeColors.surface)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The control switches to Cancel only while the selected request's state is `Loading`.
            SendControl(appState, sending = state is ExecutionState.Loading)
            Box(Modifier.weight(1f)) { StatusLine(state) }
            // The eye icon appears only when the store has secrets and one of them occurs in the
            // body, in the sent Cookie header or in any value of any response header.
            if (secrets.available && response != null &&
                secrets.occursIn(sequenceOf(response.body, response.sentCookieHeader) + response.headers.values.flatten())
            ) {
                PanelIcon(if (secrets.hide) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, if (secrets.hide) "Show secrets" else "Hide secrets") {
                    secrets.onToggle(!secrets.hide)
                }
            }
            // Find is disabled until there is a response.
            PanelIcon(Icons.Filled.Search, "Find in body (Ctrl+F)", response != null) { appState.requestFindInBody() }
            BodyFileActions(appState, response)
            // The headers dialog needs a response, so its icon stays disabled without one.
            PanelIcon(Icons.Filled.Fullscreen, "Headers full screen", response != null) { showHeaders = true }
            // This is always enabled, since recent runs cover all requests, not just the selected
            // one.
            PanelIcon(Icons.Filled.History, "All recent runs", true) { appState.requestGlobalHistory() }
        }
        // Chain steps show only when the running chain belongs to the selected request. Switching
        // to another request hides the chain while it runs.
        chain?.takeIf { owner == requestId }?.let { ChainSteps(it) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            ResponseTab.entries.forEach { entry ->
                val label = if (entry == ResponseTab.History && history.isNotEmpty()) "History (${history.size})" else entry.label
                PanelTab(label, tab == entry) { tab = entry }
            }
        }
        Box(Modifier.height(1.dp).fillMaxWidth().background(AppThemeColors.borderSoft))
        // `weight(1f)` gives the tab content all the height left under the header rows.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                ResponseTab.Body -> BodyContent(state, requestId != null, secrets, search)
                // `HeadersSection` needs a `ColumnScope`, which `ScrollingColumn` provides along
                // with scrolling and text selection.
                ResponseTab.Headers -> if (response == null) Hint("No response headers yet.") else ScrollingColumn { HeadersSection(response, secrets) }
                ResponseTab.History -> RunsList(history, secrets, showRequest = false, Modifier.fillMaxSize())
            }
        }
    }
    if (showGlobalHistory) {
        PanelDialog("Recent runs", { showGlobalHistory = false }) {
            // The `remember` inside the dialog reads the global history once when the dialog
            // opens, and the list does not refresh while it stays open. Closing the dialog drops
            // that value, so opening it again reads the cache afresh.
            RunsList(remember { engine.requestCache.getGlobalHistory() }, secrets, showRequest = true, Modifier.fillMaxSize())
        }
    }
    // The headers dialog is composed only while a response exists as well as while the flag is
    // set.
    if (showHeaders && response != null) {
        PanelDialog("Response headers", { showHeaders = false }) {
            ScrollingColumn {
                FullscreenHeadersContent(response, secrets)
                SentCookie(response, secrets)
            }
        }
    }
}

/** Send, or Cancel while the active request is on its way. */
@Composable
private fun SendControl(appState: AppState, sending: Boolean) {
    // Cancel is always enabled while sending. Send needs a selected request with a URL that is not
    // blank.
    val enabled = sending || (appState.selectedRequest != null && appState.requestDraft.url.isNotBlank())
    Row(
        Modifier.clip(AppRadius.sm)
            .background(if (sending) AppThemeColors.danger else if (enabled) AppThemeColors.accentSolid else AppThemeColors.elevatedHi)
            .clickable(enabled = enabled) { if (sending) appState.cancelCurrentRequest() else appState.executeCurrentRequest() }
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(if (sending) Icons.Filled.Stop else Icons.AutoMirrored.Filled.Send, null, Modifier.size(15.dp), tint = Color.White)
        Text(if (sending) "Cancel" else "Send", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Status, time and size of a response, or what the panel is waiting for. */
@Composable
private fun StatusLine(state: ExecutionState) {
    // `Idle` draws nothing, which leaves the line empty before the first send.
    Row(Modifier.padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        when (state) {
            ExecutionState.Idle -> Unit
            ExecutionState.Loading -> {
                CircularProgressIndicator(Modifier.size(14.dp), color = AppThemeColors.accent, strokeWidth = 2.dp)
                Text("Sending…", color = AppThemeColors.textSecondary, fontSize = 12.sp)
            }
            is ExecutionState.Error -> Text("Failed", color = AppThemeColors.rose, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            is ExecutionState.Done -> ResponseFacts(state.response)
        }
    }
}

@Composable
private fun ResponseFacts(response: HttpResponse) {
    // A status code of 0 or below is left out, and `trim` removes the space left behind. For
    // example, 404 with "Not Found" gives "404 Not Found", while 0 with a message gives the
    // message alone.
    Text(
        "${response.statusCode.takeIf { it > 0 } ?: ""} ${response.statusMessage}".trim(),
        color = statusColor(response),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
    Text("${response.durationMs} ms", color = AppThemeColors.textSecondary, fontSize = 12.sp, maxLines = 1)
    // A truncated body adds " (cut off)" and turns the size text to the warning colour.
    Text(formatSize(response.sizeBytes) + if (response.truncated) " (cut off)" else "", color = if (response.truncated) AppThemeColors.warning else AppThemeColors.textSecondary, fontSize = 12.sp, maxLines = 1)
}

/**
 * The order of the checks matters: a transport error or a zero code is red before any range is
 * tested. For example, 302 gets the 3xx colour, and any code from 1 to 299 gets the 2xx colour.
 */
private fun statusColor(response: HttpResponse): Color = when {
    response.error != null || response.statusCode == 0 -> AppThemeColors.rose
    response.statusCode >= 500 -> AppThemeColors.status5xx
    response.statusCode >= 400 -> AppThemeColors.status4xx
    response.statusCode >= 300 -> AppThemeColors.status3xx
    else -> AppThemeColors.status2xx
}

/**
 * The size is given in bytes below 1024, then in KB and MB with one decimal place. For example,
 * 1023 gives "1023 B", 1536 gives "1.5 KB", and 2097152 gives "2.0 MB". The `format` call uses the
 * default locale, so the decimal mark follows it.
 */
private fun formatSize(bytes: Int): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024))
}

/** The body tab: the formatted body, or why there is none. */
@Composable
private fun BodyContent(state: ExecutionState, hasRequest: Boolean, secrets: SecretsView, search: BodySearchState) {
    when (state) {
        // The Idle hint depends on whether a request is selected at all.
        ExecutionState.Idle -> Hint(if (hasRequest) "Send the request (Ctrl+Enter) to see its response." else "Open a request to send it.")
        ExecutionState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            CircularProgressIndicator(Modifier.size(28.dp), color = AppThemeColors.accent, strokeWidth = 3.dp)
        }
        is ExecutionState.Error -> ErrorBox(state.message)
        is ExecutionState.Done -> {
            val response = state.response
            when {
                // A transport failure still arrives as a response, with its error and no status.
                response.error != null -> ErrorBox("${response.statusMessage}: ${response.error}")
                // A binary body is never rendered as text. Only its size and type are shown, with
                // "unknown type" when the response has no content type.
                response.binaryBytes != null -> Hint(
                    "Binary body, ${formatSize(response.sizeBytes)} of ${response.contentType() ?: "unknown type"}. " +
                        "Save it to a file or open it in the browser.",
                )
                else -> ResponseBodyView(secrets.render(response.body), search, Modifier.fillMaxSize())
            }
        }
    }
}

/** Save the body to a file; open it in the browser when the browser can show its type. */
@Composable
private fun BodyFileActions(appState: AppState, response: HttpResponse?) {
    // The scope belongs to this composable, so leaving composition cancels a save or preview that
    // is still running.
    val scope = rememberCoroutineScope()
    // `remember(response)` sets the status back to `Idle` whenever a new response arrives, so an
    // earlier "Saved" does not carry over.
    var status by remember(response) { mutableStateOf(DownloadStatus.Idle) }
    // A response that carries a transport error has no body worth saving or opening, so both
    // actions need `error == null`.
    val usable = response != null && response.error == null
    // The request's name is used, falling back to "response" when the name is blank or nothing is
    // selected. The extension comes from the response's content kind. For example, a request named
    // "Users" with a kind whose extension is json gives "Users.json".
    val fileName = (appState.selectedRequest?.name?.ifBlank { null } ?: "response") +
        "." + contentKindFor(response?.contentType()).extension
    // The label and the tint follow the save status. The icon is disabled while `Working`, so only
    // one save runs at a time.
    PanelIcon(
        Icons.Filled.Save,
        when (status) {
            DownloadStatus.Idle -> "Save body to a file"
            DownloadStatus.Working -> "Saving…"
            DownloadStatus.Done -> "Saved"
            DownloadStatus.Failed -> "Could not save the body"
        },
        usable && status != DownloadStatus.Working,
        tint = when (status) {
            DownloadStatus.Done -> AppThemeColors.teal
            DownloadStatus.Failed -> AppThemeColors.rose
            else -> null
        },
    ) {
        // This uses the response captured in this composition, and does nothing when there is
        // none.
        val body = response ?: return@PanelIcon
        // The configured download folder is used only if it is an existing directory. Otherwise
        // the user's home directory is offered.
        val folder = AppConfig.load()?.downloadDirectory?.let(::File)?.takeIf { it.isDirectory }
            ?: File(System.getProperty("user.home"))
        // A cancelled picker returns null, which leaves the status unchanged.
        val file = pickSaveResponseFile(fileName, folder) ?: return@PanelIcon
        // `Working` is set before the coroutine starts, so the icon is disabled before the write
        // begins.
        status = DownloadStatus.Working
        scope.launch(Dispatchers.IO) {
            // The folder is remembered only after the write succeeds. An exception from either the
            // write or the folder save gives `Failed`.
            status = runCatching {
                file.writeBytes(body.bodyBytes())
                // The next save starts where this one went.
                AppConfig.saveDownloadDirectory(file.parentFile.absolutePath)
            }.fold({ DownloadStatus.Done }, { DownloadStatus.Failed })
        }
    }
    val contentType = response?.contentType()
    // The browser action needs a usable response whose content type `opensInBrowser` accepts.
    PanelIcon(Icons.AutoMirrored.Filled.OpenInNew, "Open in the browser", usable && opensInBrowser(contentType)) {
        val body = response ?: return@PanelIcon
        scope.launch(Dispatchers.IO) {
            // The body is published with the type that `browserServedContentType` picks, and the
            // address returned is handed to `openInBrowser`.
            val address = browserPreview.publish(body.bodyBytes(), browserServedContentType(contentType), fileName)
            openInBrowser(address.toString())
        }
    }
}

/** The body as received: the raw bytes of a binary body, else the text. */
private fun HttpResponse.bodyBytes(): ByteArray = binaryBytes ?: body.toByteArray()

/** The response headers, then the Cookie header that went out with the request. */
@Composable
private fun ColumnScope.HeadersSection(response: HttpResponse, secrets: SecretsView) {
    // The response headers come first, then the Cookie header that went out. The dialog shows the
    // same order with its own header view.
    TabHeadersContent(response, secrets)
    SentCookie(response, secrets)
}

@Composable
private fun SentCookie(response: HttpResponse, secrets: SecretsView) {
    // Nothing is drawn when no Cookie header was sent.
    val cookie = response.sentCookieHeader ?: return
    Text("Sent with the request", color = AppThemeColors.textMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))
    // The sent cookie is masked like the body, since it may hold secret values.
    KVRow("Cookie", secrets.render(cookie))
}

/** One line per step of a dependency chain, as each one runs. */
@Composable
private fun ChainSteps(progress: ChainProgress) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 6.dp)) {
        progress.steps.forEachIndexed { i, step ->
            val color = when (step.status) {
                ChainStepStatus.Pending, ChainStepStatus.Skipped -> AppThemeColors.textMuted
                ChainStepStatus.Running -> AppThemeColors.accent
                ChainStepStatus.Done -> AppThemeColors.teal
                ChainStepStatus.Failed -> AppThemeColors.rose
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(color))
                Text("${i + 1}. ${step.method.name} ${step.name}", color = AppThemeColors.textPrimary, fontSize = 12.sp, maxLines = 1)
                // The status name is lowercased, and a status code above 0 is added. For example,
                // `Done` with 200 gives "done · 200", while `Failed` with code 0 gives "failed".
                Text(
                    step.status.name.lowercase() + (step.statusCode?.takeIf { it > 0 }?.let { " · $it" } ?: ""),
                    color = color,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Past runs, newest first (with the request each belongs to when [showRequest]); picking one
 * shows its headers and body.
 */
@Composable
private fun RunsList(entries: List<HistoryEntry>, secrets: SecretsView, showRequest: Boolean, modifier: Modifier) {
    // The first entry is picked by default. `remember(entries)` picks it again whenever the list
    // changes.
    var picked by remember(entries) { mutableStateOf(entries.firstOrNull()) }
    // An empty list shows only the hint, so neither the list nor the detail pane is drawn.
    if (entries.isEmpty()) return Hint("No runs yet.")
    // Times are shown in the system time zone, and the formatter is built once per composition.
    val time = remember { DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()) }
    Row(modifier) {
        // The list is wider when request names are shown, as in the global dialog.
        Column(Modifier.width(if (showRequest) 320.dp else 220.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
            entries.forEach { entry ->
                val response = entry.response
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (entry == picked) AppThemeColors.accentSoft else Color.Transparent)
                        .clickable { picked = entry }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(time.format(Instant.ofEpochMilli(entry.timestamp)), color = AppThemeColors.textMuted, fontSize = 12.sp)
                    // A status code of 0 or below shows as "ERR", in red from `statusColor`.
                    Text(
                        if (response.statusCode > 0) response.statusCode.toString() else "ERR",
                        color = statusColor(response),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text("${response.durationMs} ms", color = AppThemeColors.textSecondary, fontSize = 12.sp)
                    if (showRequest) {
                        Text(
                            "${entry.resolved.definition.method.name} ${entry.resolved.definition.name}",
                            color = AppThemeColors.textPrimary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        Box(Modifier.width(1.dp).fillMaxHeight().background(AppThemeColors.borderSoft))
        // The detail pane repeats the run's URL and any transport error, then its headers and
        // body, all masked through `secrets`.
        picked?.let { entry ->
            ScrollingColumn {
                Text(entry.resolved.url, color = AppThemeColors.textSecondary, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                entry.response.error?.let { Text("${entry.response.statusMessage}: $it", color = AppThemeColors.rose, fontSize = 12.sp) }
                Spacer(Modifier.height(8.dp))
                TabHeadersContent(entry.response, secrets)
                Spacer(Modifier.height(8.dp))
                TabBodyContent(entry.response, secrets)
            }
        }
    }
}

@Composable
private fun ScrollingColumn(content: @Composable ColumnScope.() -> Unit) {
    // The selection container lets the user copy text from anything placed in this column.
    SelectionContainer {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), content = content)
    }
}

/** A large dialog over the window, closed with its × or a click outside. */
@Composable
private fun PanelDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Turning off the platform default width lets `fillMaxSize(0.9f)` size the dialog to 90% of
    // the window in both directions.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize(0.9f).clip(AppRadius.md).background(AppThemeColors.elevated)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = AppThemeColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                PanelIcon(Icons.Filled.Close, "Close", true, onClick = onDismiss)
            }
            // `weight(1f)` gives the content all the height under the title row.
            Box(Modifier.weight(1f).fillMaxWidth().background(AppThemeColors.surface)) { content() }
        }
    }
}

@Composable
private fun PanelTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // The underline below the label is always drawn, but it is transparent when not selected, so
    // tabs keep the same height either way.
    Column(Modifier.clickable(onClick = onClick).padding(horizontal = 10.dp).padding(top = 6.dp)) {
        Text(label, color = if (selected) AppThemeColors.textPrimary else AppThemeColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        Box(Modifier.height(2.dp).width(24.dp).background(if (selected) AppThemeColors.accent else Color.Transparent))
    }
}

@Composable
private fun PanelIcon(icon: ImageVector, label: String, enabled: Boolean = true, tint: Color? = null, onClick: () -> Unit) {
    Icon(
        icon,
        label,
        Modifier.size(26.dp).clip(AppRadius.xs).clickable(enabled = enabled, onClick = onClick).padding(4.dp),
        tint = tint ?: if (enabled) AppThemeColors.textSecondary else AppThemeColors.textMuted.copy(alpha = 0.45f),
    )
}

@Composable
private fun Hint(text: String) {
    Text(text, color = AppThemeColors.textMuted, fontSize = 12.sp, modifier = Modifier.padding(16.dp))
}

@Composable
private fun ErrorBox(message: String) {
    // The error is selectable, so its message can be copied.
    SelectionContainer {
        Text(
            message,
            color = AppThemeColors.rose,
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp,
            modifier = Modifier.padding(12.dp).fillMaxWidth().clip(AppRadius.sm)
                .background(AppThemeColors.rose.copy(alpha = 0.08f)).padding(12.dp),
        )
    }
}
