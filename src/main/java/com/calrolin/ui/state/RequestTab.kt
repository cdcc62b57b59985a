package com.calrolin.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.calrolin.model.RequestDefinition
import com.calrolin.model.SelectorRefChange
import com.calrolin.model.retargeted
import com.calrolin.model.retargetSelectorRefs

import java.io.File
import java.util.UUID

/**
 * Per-tab state: the loaded request, its file, its draft, and the tab's flags.
 *
 * The fields are snapshot state so Compose observes changes to each of them.
 */
class RequestTab(
    request: RequestDefinition,
    file: File,
    isNew: Boolean = false,
    preview: Boolean = true,
    sendWithDependencies: Boolean = false,
) {
    /** Stable identity of this tab, independent of its position among the open tabs. */
    val id: String = UUID.randomUUID().toString()

    /** The request as loaded from disk. */
    var request by mutableStateOf(request)

    /** The on-disk file this tab edits. */
    var file by mutableStateOf(file)

    /** The live, possibly-unsaved editor state. */
    var draft by mutableStateOf(RequestDraft.from(request))

    /** Whether the request was newly created. */
    var isNew by mutableStateOf(isNew)

    /** Whether this is a preview tab rather than a pinned one. */
    var preview by mutableStateOf(preview)

    /** Whether sending also sends the request's dependencies first. */
    var sendWithDependencies by mutableStateOf(sendWithDependencies)

    // Memoized projections keyed on reference equality of their inputs — Compose snapshot
    // state replaces values (never mutates them), so `===` soundly detects every change.
    private var savedSource: RequestDefinition? = null
    private var savedProjected: RequestDefinition? = null
    private var draftSource: RequestDraft? = null
    private var draftBase: RequestDefinition? = null
    private var draftProjected: RequestDefinition? = null

    /**
     * The saved request run through a fresh draft of itself, so that it compares like for like
     * with [appliedDraft].
     */
    private val savedProjection: RequestDefinition
        get() {
            // Reads the state once, so the identity check and the projection use the same value.
            val request = this.request
            if (savedSource !== request) {
                savedProjected = RequestDraft.from(request).applyTo(request)
                savedSource = request
            }
            // Never null here: on first call `savedSource` is null, so the branch above has run.
            return savedProjected!!
        }

    /** The draft applied over [request], memoized on the identity of both. */
    val appliedDraft: RequestDefinition
        get() {
            val draft = this.draft
            val request = this.request
            // Either input changing invalidates the cache; a new draft over the same request still
            // recomputes.
            if (draftSource !== draft || draftBase !== request) {
                draftProjected = draft.applyTo(request)
                draftSource = draft
                draftBase = request
            }
            return draftProjected!!
        }

    /** Whether the applied draft structurally differs from the saved request's projection. */
    val isDirty: Boolean
        get() = appliedDraft != savedProjection

    /** The display name: the draft's name, else the request's, else a placeholder. */
    val title: String
        get() = draft.name.ifBlank { request.name }.ifBlank { "Untitled request" }

    /**
     * Remaps dependency ids in the persisted [request] and the live [draft] alike, so neither
     * keeps a retired id.
     */
    internal fun retargetDependencies(changes: Map<String, String?>) {
        // Assigns only when an id is affected, so an untouched request keeps its identity and the
        // memoized projections stay valid.
        if (request.dependencies.any { it in changes }) {
            request = request.withDependencies(request.dependencies.retargeted(changes))
        }
        if (draft.dependencies.any { it in changes }) {
            draft = draft.copy(dependencies = draft.dependencies.retargeted(changes))
        }
    }

    /**
     * Remaps selector references in the persisted [request] and the live [draft] alike, so
     * neither keeps a retired reference.
     */
    internal fun retargetSelectorRefs(change: SelectorRefChange) {
        // An empty change remaps nothing, so skips the walk over every string in the request and
        // draft.
        if (change.isEmpty()) return
        val updatedRequest = request.retargetSelectorRefs(change)
        // Replaces only on a structural difference, keeping the old reference when nothing changed
        // so the caches and observers aren't disturbed.
        if (updatedRequest != request) request = updatedRequest
        val retargetedDraft =
            draft.mapStrings { it.retargetSelectorRefs(change) }
        if (retargetedDraft != draft) draft = retargetedDraft
    }

    /**
     * Replaces the tab's request, file and draft in place, keeping its [id] and [preview]
     * state; [sendWithDependencies] stays as it was unless given.
     */
    internal fun load(
        request: RequestDefinition,
        file: File,
        isNew: Boolean,
        sendWithDependencies: Boolean = this.sendWithDependencies,
    ) {
        this.request = request
        this.file = file
        // Discards any unsaved edits; the fresh draft matches the new request, so the tab reads as
        // not dirty after loading.
        draft = RequestDraft.from(request)
        this.isNew = isNew
        this.sendWithDependencies = sendWithDependencies
    }
}
