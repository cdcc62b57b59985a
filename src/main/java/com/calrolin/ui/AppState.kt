package com.calrolin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrolin.engine.AppEngine
import com.calrolin.engine.DependencyChain
import com.calrolin.engine.ErrorMapper
import com.calrolin.engine.NotificationSeverity
import com.calrolin.engine.Oauth2Action
import com.calrolin.engine.ResolvedRequest
import com.calrolin.engine.SendSpec
import com.calrolin.engine.allRequests
import com.calrolin.engine.dependencyCandidates
import com.calrolin.engine.dependencyIds
import com.calrolin.engine.requestNodes
import com.calrolin.engine.resolveDependencyChain
import com.calrolin.model.BodyType
import com.calrolin.model.CollectionNode
import com.calrolin.model.RequestDefinition
import com.calrolin.model.SelectorRefChange
import com.calrolin.model.WorkspaceState
import com.calrolin.ui.state.BodyMode
import com.calrolin.ui.state.DependencyOption
import com.calrolin.ui.state.RequestDraft
import com.calrolin.ui.state.RequestTab
import com.calrolin.ui.state.RequestTabs
import com.calrolin.workspace.SpaceStateStore
import com.calrolin.workspace.WorkspacePaths
import java.io.File

class AppState(
    val engine: AppEngine,
    horizontalLayout: Boolean = true,
    private val saveHorizontalLayout: (Boolean) -> Unit = {},
    private val spaceState: SpaceStateStore? = null,
) {
    val tabs = RequestTabs()
    var selectorValues by mutableStateOf(mapOf<String, String>())

    private var savedSelectorValues: Map<String, String> = emptyMap()

    var horizontalLayout by mutableStateOf(horizontalLayout)
        private set

    // A counter serves as a signal: every increment is a new event, even if the value was seen
    // before.
    var showGlobalHistorySignal by mutableStateOf(0)
        private set

    var showSupport by mutableStateOf(false)
    var showExport by mutableStateOf(false)
    var showInfo by mutableStateOf(false)

    var saveOutcome by mutableStateOf<Boolean?>(null)
        private set
    var findInBodySignal by mutableStateOf(0)
        private set
    var pendingClose by mutableStateOf<PendingClose?>(null)
        private set

    private var resetSpaceId: String? = null

    val activeTab: RequestTab? get() = tabs.active
    val selectedRequest: RequestDefinition? get() = activeTab?.request

    var requestDraft: RequestDraft
        get() = activeTab?.draft ?: RequestDraft.empty()
        set(value) {
            val tab = activeTab ?: return
            tab.draft = value
            // The first edit that makes a preview tab dirty pins it, so opening another request
            // will not silently replace it.
            if (tab.preview && tab.isDirty) tabs.pin(tab)
        }

    fun toggleLayout() {
        horizontalLayout = !horizontalLayout
        saveHorizontalLayout(horizontalLayout)
    }

    fun requestGlobalHistory() { showGlobalHistorySignal++ }

    fun requestFindInBody() { findInBodySignal++ }

    /** Closes a tab: a clean tab closes immediately, a dirty tab asks first. */
    fun closeTab(tab: RequestTab) {
        if (tab.isDirty) {
            // The close runs only once the Save / Discard / Cancel choice resolves.
            pendingClose = PendingClose(listOf(tab)) { closeTabNow(tab) }
        } else {
            closeTabNow(tab)
        }
    }

    /**
     * Runs [action] once every tab can safely be discarded: immediately when
     * nothing is dirty, otherwise after the Save / Discard / Cancel choice.
     */
    fun requestCloseAll(action: () -> Unit) {
        val dirty = tabs.dirty()
        if (dirty.isEmpty()) action() else pendingClose = PendingClose(dirty, action)
    }

    /** Saves every pending tab, then proceeds. A tab that fails to save keeps
     * its tab open rather than being dropped. */
    fun saveAndClose() {
        val pending = pendingClose ?: return
        // The pending close is cleared before saving. If a save fails, onResolved never runs, the
        // failed tab becomes active, and tabs later in the list stay unsaved. Tabs already saved
        // stay saved.
        pendingClose = null
        for (tab in pending.tabs) {
            if (!saveTab(tab)) {
                activateTab(tab)
                saveOutcome = false
                return
            }
        }
        pending.onResolved()
    }

    fun discardAndClose() {
        val pending = pendingClose ?: return
        pendingClose = null
        pending.onResolved()
    }

    fun cancelClose() { pendingClose = null }

    private fun closeTabNow(tab: RequestTab) {
        // Checked before closing, because closing changes the active id.
        val wasActive = tab.id == tabs.activeId
        tabs.close(tab)
        if (wasActive) saveOutcome = null
    }

    fun applyWorkspaceDefaults(workspace: WorkspaceState) {
        val next = selectorValues.toMutableMap()
        workspace.selectors.forEach { selector ->
            if (next.containsKey(selector.id)) return@forEach
            val saved = savedSelectorValues[selector.id]
                ?.takeIf { value -> selector.options.any { it.value == value } }
            // The order is stored value, then default, then first option. A selector with no
            // default and no options gets no entry.
            selector.defaultValue?.let { next[selector.id] = saved ?: it }
                ?: selector.options.firstOrNull()?.let { next[selector.id] = saved ?: it.value }
        }
        selectorValues = next
    }

    fun selectRequest(node: CollectionNode) = openRequest(node, pin = false)

    /** Opens a request in a pinned tab. */
    fun openRequestPinned(node: CollectionNode) = openRequest(node, pin = true)

    private fun openRequest(node: CollectionNode, pin: Boolean) {
        val req = node.request ?: return
        val before = tabs.activeId
        val tab = tabs.open(req, File(node.path), pin, sendWithDependencies = defaultSendWithDependencies)
        // The save status is cleared only when a different tab becomes active. Reopening the
        // active request keeps it.
        if (tab.id != before) saveOutcome = null
    }

    fun activateTab(tab: RequestTab) {
        if (tab.id != tabs.activeId) saveOutcome = null
        tabs.activate(tab)
    }

    fun pinTab(tab: RequestTab) = tabs.pin(tab)

    fun setSelectorValue(selectorId: String, value: String) {
        selectorValues = selectorValues + (selectorId to value)
        savedSelectorValues = savedSelectorValues + (selectorId to value)
        // The selection is persisted per space directory, so it survives a restart for that space.
        spaceState?.update(engine.activeSpace.value.directory) { it.copy(selectorValues = it.selectorValues + (selectorId to value)) }
    }

    fun switchSpace(spaceId: String) {
        // Same space is a no-op. Otherwise dirty tabs are resolved before the engine switches.
        if (spaceId == engine.activeSpace.value.id) return
        requestCloseAll { engine.switchSpace(spaceId) }
    }

    fun resetForSpaceChange() {
        val spaceId = engine.activeSpace.value.id
        // Runs once per space id. Repeated calls for the same space leave tabs and selections
        // alone.
        if (spaceId == resetSpaceId) return
        resetSpaceId = spaceId

        // Nothing here asks about dirty tabs. switchSpace asks first through requestCloseAll.
        tabs.closeAll()
        // This is emptied so applyWorkspaceDefaults refills every selector, preferring the values
        // loaded below.
        selectorValues = emptyMap()
        savedSelectorValues = spaceState?.load(engine.activeSpace.value.directory)?.selectorValues.orEmpty()
        saveOutcome = null
    }

    /** The active request with the editor draft applied, the same way
     * [executeCurrentRequest] builds it. */
    private val effectiveRequest: RequestDefinition?
        get() {
            val tab = activeTab ?: return null
            return sendSpec(tab.request, tab.draft).request
        }

    /** The request as the draft describes it, plus the body file and custom
     * variables that go with it. */
    private fun sendSpec(req: RequestDefinition, draft: RequestDraft): SendSpec = SendSpec(
        req.copy(
            method = draft.method,
            url = draft.url,
            headers = draft.resolvedHeaders(),
            queryParams = draft.resolvedQueryParams(),
            body = draft.resolvedBody(),
            bodyType = if (draft.bodyMode == BodyMode.GraphQL) BodyType.GRAPHQL else req.bodyType,
            bodyParts = draft.resolvedBodyParts(),
            graphql = draft.resolvedGraphql(),
            auth = draft.resolvedAuth(),
            settings = draft.resolvedSettings(),
            preScriptLines = draft.preScriptLines,
            postScriptLines = draft.postScriptLines,
        ),
        draft.resolvedBodyFile(),
        draft.resolvedCustomVariables(),
    )

    /** The dependency chain the active tab's request would send with — empty
     * when it declares no dependencies. */
    fun activeDependencyChain(): DependencyChain? {
        val tab = activeTab ?: return null
        val root = sendSpec(tab.request, tab.draft).request
        // With no declared dependencies there is nothing to resolve, so the chain is trivially
        // empty.
        if (root.dependencyIds.isEmpty()) return DependencyChain.Resolved(emptyList())
        return resolveDependencyChain(root, savedRequests())
    }

    /** Flips whether the active tab sends its dependencies first. */
    fun toggleSendWithDependencies() {
        val tab = activeTab ?: return
        tab.sendWithDependencies = !tab.sendWithDependencies
    }

    /** Sends the draft exactly as the editor currently holds it. */
    fun executeCurrentRequest() {
        val tab = activeTab ?: return
        val root = sendSpec(tab.request, tab.draft)
        // Sending turns a preview tab into a permanent one.
        tabs.pin(tab)
        val deps = if (!tab.sendWithDependencies || root.request.dependencyIds.isEmpty()) {
            // Dependencies go first only when the tab asks for it and the
            // request declares some.
            emptyList()
        } else {
            when (val chain = resolveDependencyChain(root.request, savedRequests())) {
                is DependencyChain.Invalid -> {
                    // An invalid chain stops the whole send, including the root request.
                    engine.rejectSend(root.request, chain.message)
                    return
                }
                is DependencyChain.Resolved -> chain.dependencies.map { dep ->
                    // A dependency always sends as it is saved.
                    sendSpec(dep, RequestDraft.from(dep))
                }
            }
        }
        engine.executeRequest(root.request, selectorValues, root.bodyFile, root.customVars, deps)
    }

    /** The workspace's requests, with each open tab's request standing in for
     * the one stored at its file. */
    private fun savedRequests(): List<RequestDefinition> {
        // Keyed by absolute path, so an open tab's request replaces the tree's copy of the same
        // file. The map keeps insertion order, so a tab whose file is not in the tree is added at
        // the end.
        val byPath = mutableMapOf<String, RequestDefinition>()
        engine.workspaceState.value.collectionRoot.requestNodes().forEach { node ->
            node.request?.let { byPath[File(node.path).absolutePath] = it }
        }
        // This uses the tab's loaded request, not its draft. Unsaved edits in other tabs never
        // reach a dependency chain.
        tabs.tabs.forEach { tab ->
            byPath[tab.file.absolutePath] = tab.request
        }
        return byPath.values.toList()
    }

    /** Everything the active request could run ahead of itself, with the
     * folder each one lives in. */
    fun dependencyOptions(collectionRoot: List<CollectionNode>): List<DependencyOption> {
        val request = selectedRequest ?: return emptyList()

        // Folder paths are shown relative to the workspace's "collections" directory.
        val collectionsDir = File(engine.sync.workspaceDir, WorkspacePaths.COLLECTIONS_DIR)
        // Requests without an id share the "" key, and the later one wins. A folder outside the
        // collections directory maps to "".
        val folders = collectionRoot.requestNodes().associate { node ->
            (node.request?.id ?: "") to (File(node.path).parentFile.relativeToOrNull(collectionsDir)?.path ?: "")
        }
        return dependencyCandidates(request.id, collectionRoot.allRequests()).map {
            DependencyOption(
                it.id,
                it.name,
                it.method,
                folders[it.id] ?: "",
            )
        }
    }

    /**
     * Points every dependent of the requests in [changes] at a new id — or at
     * nothing, for a deleted request — on disk and in the open tabs. A failure
     * on disk is reported; the open tabs are updated regardless.
     */
    private fun retargetDependencies(changes: Map<String, String?>) {
        // Drops no-op entries. For example, {"a" to "a", "b" to null} becomes {"b" to null}. A
        // null value means the dependency is removed.
        val effective = changes.filterKeys { it != changes[it] }
        if (effective.isEmpty()) return
        runCatching { engine.sync.rewriteDependencies(effective) }
            .onFailure {
                engine.notifications.post(
                    ErrorMapper.map(it, "Could not update dependent requests"),
                )
            }
        // Open tabs are retargeted even when the disk rewrite above failed.
        tabs.tabs.forEach { it.retargetDependencies(effective) }
    }

    /**
     * Retargets everything that names a selector, on disk and in the open
     * tabs, then carries the chosen value across to the new id, so the space
     * keeps using what it was using.
     */
    fun retargetSelectorReferences(change: SelectorRefChange) {
        if (change.isEmpty()) return
        runCatching { engine.sync.rewriteSelectorReferences(change) }
            .onFailure {
                engine.notifications.post(
                    ErrorMapper.map(it, "Could not update selector references"),
                )
            }
        tabs.tabs.forEach { it.retargetSelectorRefs(change) }
        // The stored selection moves only when the id actually changed.
        if (change.oldId != change.newId) {
            moveSelectorValue(change.oldId, change.newId)
        }
    }

    /** Hands the chosen value to the selector's new id. */
    private fun moveSelectorValue(oldId: String, newId: String) {
        // Takes the current value, falling back to the stored one. With neither, nothing moves.
        val value = selectorValues[oldId] ?: savedSelectorValues[oldId] ?: return
        // Any value already held by newId is overwritten. For example, {old: "x"} becomes {new:
        // "x"}.
        selectorValues = selectorValues - oldId + (newId to value)
        savedSelectorValues = savedSelectorValues - oldId + (newId to value)
        spaceState?.update(engine.activeSpace.value.directory) {
            it.copy(selectorValues = it.selectorValues - oldId + (newId to value))
        }
    }

    fun cancelCurrentRequest() = engine.cancelRequest()

    fun runOauth2Action(action: Oauth2Action) {
        // Uses the request with the draft applied, so OAuth2 runs against unsaved edits.
        val definition = effectiveRequest ?: return
        engine.runOauth2Action(
            action,
            definition,
            selectorValues,
            requestDraft.resolvedCustomVariables(),
        )
    }

    fun saveCurrentRequest(): Boolean {
        val tab = activeTab ?: return false
        // The save status shown to the user always reflects this latest save attempt.
        return saveTab(tab).also { saveOutcome = it }
    }

    private fun saveTab(tab: RequestTab): Boolean {
        val previous = tab.request
        val file = tab.file
        val updated = tab.draft.applyTo(previous)
        return runCatching {
            when {
                tab.isNew -> {
                    // Finalising can give the request a new id. The engine and every dependent are
                    // moved to it before the tab reloads.
                    val (created, request) = engine.sync.finalizeNewRequest(file, updated)
                    engine.reassignRequestId(previous.id, request.id)
                    tab.load(request, created, false)
                    retargetDependencies(mapOf(previous.id to request.id))
                }
                // A changed name renames the file, and with it the request's id.
                updated.name != previous.name -> {
                    // Renaming changes the file and id together, so the same id handover as for a
                    // new request follows.
                    val (renamed, request) = engine.sync.renameRequest(file, updated)
                    engine.reassignRequestId(previous.id, request.id)
                    tab.load(request, renamed, false)
                    retargetDependencies(mapOf(previous.id to request.id))
                }
                else -> {
                    engine.sync.saveRequest(file, updated)
                    tab.load(updated, file, false)
                }
            }
            // The first save is where a preview tab turns into a real one.
            tabs.pin(tab)
        }.onFailure {
            engine.notifications.post(ErrorMapper.map(it, "Could not save request", file.name))
        }.isSuccess
    }

    fun clearSaveOutcome() { saveOutcome = null }
    fun createFolder(parentPath: String?, name: String) {
        runCatching { engine.sync.createFolder(parentPath, name) }
            .onFailure {
                engine.notifications.post(ErrorMapper.map(it, "Could not create folder"))
            }
    }

    fun deleteRequest(node: CollectionNode) {
        val request = node.request ?: return
        // The tab is closed only after the file is gone, and closeTabNow drops any unsaved draft
        // without asking.
        if (!engine.sync.deleteRequest(File(node.path))) {
            warn(
                "Could not delete request",
                "\"${request.name}\" could not be deleted. It may already be gone, or be write-protected.",
            )
            return
        }
        tabs.find(request.id)?.let(::closeTabNow)
        // Dependents of the deleted request are pointed at nothing.
        retargetDependencies(mapOf(request.id to null))
    }

    fun deleteFolder(node: CollectionNode) {
        if (!node.isFolder) return
        val directory = File(node.path)
        if (!engine.sync.deleteFolder(directory)) {
            warn(
                "Could not delete folder",
                "\"${directory.name}\" could not be deleted. It may be write-protected, or no longer be inside the workspace.",
            )
            return
        }
        tabs.tabs
            .filter { it.file.absoluteFile.startsWith(directory.absoluteFile) }
            .forEach(::closeTabNow)
        // Every request under the folder, at any depth, is removed as a dependency target.
        retargetDependencies(node.children.allRequests().associate { it.id to null })
    }

    fun renameFolder(node: CollectionNode, newName: String) {
        if (!node.isFolder) return
        val directory = File(node.path)
        runCatching { engine.sync.renameFolder(directory, newName) }
            .onSuccess { tabs.relocateFolder(directory, it) }
            .onFailure {
                engine.notifications.post(ErrorMapper.map(it, "Could not rename folder", directory.name))
            }
    }

    fun moveRequest(node: CollectionNode, targetDirPath: String) {
        val request = node.request ?: return
        val moved = engine.sync.moveRequest(
            File(node.path),
            File(targetDirPath),
        )
        if (moved == null) {
            warn(
                "Could not move request",
                "\"${request.name}\" could not be moved into \"${File(targetDirPath).name}\".",
            )
            return
        }
        // An open tab follows the moved file.
        tabs.find(request.id)?.file = moved
    }

    fun duplicateRequest(node: CollectionNode) {
        val request = node.request ?: return
        val (copy, copyRequest) = engine.sync.duplicateRequest(File(node.path)) ?: run {
            warn(
                "Could not duplicate request",
                "\"${request.name}\" could not be copied. Its file may be missing or unreadable.",
            )
            return
        }
        // Clears the previous tab's save status before the copy opens.
        saveOutcome = null
        tabs.open(copyRequest, copy, pin = true, sendWithDependencies = defaultSendWithDependencies)
    }

    fun createRequest(parentPath: String?) {
        // A failure is already reported, so a null result just stops here.
        val (file, request) = runCatching { engine.sync.createRequest(parentPath) }
            .onFailure {
                engine.notifications.post(ErrorMapper.map(it, "Could not create request"))
            }
            .getOrNull() ?: return
        saveOutcome = null
        tabs.open(request, file, pin = true, isNew = true, sendWithDependencies = defaultSendWithDependencies)
    }

    /** Whether newly opened tabs send their dependencies first by default,
     * per the workspace configuration. */
    private val defaultSendWithDependencies: Boolean
        get() = engine.workspaceState.value.config.effectiveSendWithDependenciesDefault

    private fun warn(title: String, message: String) =
        engine.notifications.notify(NotificationSeverity.WARNING, title, message)

    fun resolvedUrl(): String {
        val request = selectedRequest ?: return ""
        // Only the draft URL is applied. Other unsaved edits do not affect the preview.
        return engine.resolveUrlPreview(
            request.copy(url = requestDraft.url),
            selectorValues,
            requestDraft.resolvedCustomVariables(),
        )
    }

    /** The active request as it will go out, resolved from the draft as [executeCurrentRequest]
     * sends it (the OAuth 2.0 token itself is fetched only at send time). */
    fun wireRequest(): ResolvedRequest? {
        val tab = activeTab ?: return null
        val spec = sendSpec(tab.request, tab.draft)
        return engine.resolveRequest(spec.request, selectorValues, spec.customVars)
    }

    data class PendingClose(
        val tabs: List<RequestTab>,
        val onResolved: () -> Unit,
    )
}
