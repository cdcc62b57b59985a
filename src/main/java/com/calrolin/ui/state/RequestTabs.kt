package com.calrolin.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrolin.model.RequestDefinition
import java.io.File

class RequestTabs {
    val tabs = mutableStateListOf<RequestTab>()
    /** Null only when no tabs are open (the empty state). */
    var activeId by mutableStateOf<String?>(null)
        private set

    val active: RequestTab? get() = activeId?.let { id -> tabs.firstOrNull { it.id == id } }

    fun find(requestId: String): RequestTab? = tabs.firstOrNull { it.request.id == requestId }

    /**
     * Open (or focus) a request.
     *
     * @param pin open as a regular tab instead of a reusable preview tab.
     *  Preview tabs that have no unsaved changes are replaced in place by the next open, so only one
     *  preview tab stays open.
     */
    fun open(
        request: RequestDefinition,
        file: File,
        pin: Boolean = false,
        isNew: Boolean = false,
        sendWithDependencies: Boolean = false,
    ): RequestTab {
        // An open tab is only ever promoted here, never turned back into a preview.
        find(request.id)?.let { existing ->
            if (pin) existing.preview = false
            activeId = existing.id // already open → just switch to it
            return existing
        }

        // Only a clean preview tab is reused, so unsaved edits are never overwritten; otherwise a
        // new tab is appended.
        val tab =
            tabs.firstOrNull { it.preview && !it.isDirty }?.also { reused ->
                reused.load(request, file, isNew, sendWithDependencies)
                reused.preview = !pin
            } ?: RequestTab(request, file, isNew, preview = !pin, sendWithDependencies = sendWithDependencies).also { opened -> tabs.add(opened) }

        activeId = tab.id
        return tab
    }

    fun activate(tab: RequestTab) {
        if (tab in tabs) activeId = tab.id
    }

    /** Promote a preview tab to a regular one. */
    fun pin(tab: RequestTab) { tab.preview = false }

    fun close(tab: RequestTab) {
        val index = tabs.indexOf(tab)
        if (index < 0) return
        // Index now refers to the following tab: closing B in [A, B, C] activates C; closing C
        // activates B.
        tabs.removeAt(index)
        if (activeId == tab.id) {
            // Fall back to the next tab, else the previous tab, else none.
            activeId = (tabs.getOrNull(index) ?: tabs.getOrNull(index - 1))?.id
        }
    }

    fun closeAll() { tabs.clear(); activeId = null }

    fun dirty(): List<RequestTab> = tabs.filter { it.isDirty }

    // Repoint open tabs whose files lie under oldDir to the same relative path under newDir.
    fun relocateFolder(oldDir: File, newDir: File) {
        val oldAbs = oldDir.absoluteFile
        val newAbs = newDir.absoluteFile
        tabs.forEach { tab ->
            val f = tab.file.absoluteFile
            // Compares whole path segments, so /w/api2 is not treated as lying under /w/api.
            if (f.startsWith(oldAbs)) {
                // A tab at /w/api/users/get.yaml with oldDir /w/api and newDir /w/v2 becomes
                // /w/v2/users/get.yaml.
                tab.file = File(newAbs, f.relativeTo(oldAbs).path)
            }
        }
    }
}
