/*
 * Mirrors a workspace directory into a `StateFlow` of the loaded tree and routes every edit
 * through a `WorkspaceStore`. `loadWorkspace` publishes the tree. Each mutating call delegates to
 * the store, then calls `scheduleReload`. The watch loop and the polling loop also call
 * `scheduleReload`, which collapses bursts of calls into one delayed load. `reloadLock` guards the
 * store swap and the pending reload job, so a load that started before `switchWorkspace` cannot
 * publish the old directory's tree.
 */
package com.calrolin.engine

import com.calrolin.model.RequestDefinition
import com.calrolin.model.Selector
import com.calrolin.model.SelectorRefChange
import com.calrolin.model.WorkspaceState
import com.calrolin.workspace.SpaceDefinition
import com.calrolin.workspace.WorkspaceStore
import java.io.File
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the in-memory [WorkspaceState] in sync with the filesystem.
 *
 * Two mechanisms work together:
 *  1. **WatchService** — event-driven, instant for normal file operations.
 *  2. **Polling fallback** — catches changes the watch layer misses.
 */
class WorkspaceSyncEngine(
    initialWorkspaceDir: File,
    val spaces: List<SpaceDefinition> = emptyList(),
    initialActiveSpace: SpaceDefinition? = null,
    private val notifications: NotificationCenter = NotificationCenter(),
) {
    companion object {
        /**
         * Each `scheduleReload` cancels the pending job and restarts this delay. Ten calls spaced
         * 100 ms apart therefore cause one load, 300 ms after the last call.
         */
        val RELOAD_DEBOUNCE = 300.toDuration(DurationUnit.MILLISECONDS)

        /**
         * If the property is missing, `orEmpty` makes this false, so polling uses the slower
         * interval.
         */
        val isMacOs: Boolean =
            System.getProperty("os.name").orEmpty().lowercase().contains("mac")

        /**
         * The fingerprint walk and watch registration both use this test, so they skip the same
         * subtrees. For example, ".git" and "node_modules" are ignored, "api" is not, and a null
         * or empty name is not ignored.
         */
        fun isIgnoredDirectory(name: String?): Boolean =
            !name.isNullOrEmpty() && (name.startsWith(".") || name == "node_modules")
    }

    /**
     * Only `switchWorkspace` changes this. `newStore` and the relative paths in warnings read it.
     */
    var workspaceDir: File = initialWorkspaceDir
        private set

    /**
     * Replaced only under `reloadLock`. `loadWorkspace` compares this by identity to detect a
     * switch that happened during a load.
     */
    private var store = newStore()
    private var watchJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Read and written only inside `reloadLock`, so a cancel-and-replace in `scheduleReload` never
     * races with `switchWorkspace`.
     */
    private var reloadJob: Job? = null
    private val reloadLock = Any()
    private val _workspaceState = MutableStateFlow(WorkspaceState())
    val workspaceState: StateFlow<WorkspaceState> = _workspaceState.asStateFlow()

    /**
     * Falls back from the given space to the first listed space. If there is none, it builds one
     * from the directory, passing the directory's name for both of the first two arguments.
     */
    private val _activeSpace = MutableStateFlow(initialActiveSpace ?: spaces.firstOrNull()
        ?: SpaceDefinition(initialWorkspaceDir.name, initialWorkspaceDir.name, initialWorkspaceDir))
    val activeSpace: StateFlow<SpaceDefinition> = _activeSpace.asStateFlow()

    /**
     * Written by whichever coroutine finishes a load and read by the polling loop, hence volatile.
     */
    @Volatile
    internal var lastFingerprint: Long = 0L
        private set

    /**
     * `SupervisorJob` keeps a failing child, such as a watch loop that throws, from cancelling the
     * poll and reload jobs. The IO dispatcher carries their blocking file access.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Loading comes first so that the state and `lastFingerprint` are set before either loop can
     * compare against them.
     */
    init {
        loadWorkspace()
        startWatching()
        startPolling()
    }

    // ── Loading / Reloading ─────────────────────────────────────────

    /** Load the full collection tree and report anything that looks amiss. */
    fun loadWorkspace() {
        // The store is captured before the load, which runs outside the lock and may be slow.
        val loadedFrom = store
        val loaded = loadedFrom.load()
        // A reload still loading when the workspace switched must not replace the new tree.
        synchronized(reloadLock) {
            // This is a non-local return from `loadWorkspace`, so a load of a replaced store also
            // skips the duplicate warnings and the fingerprint update.
            if (loadedFrom !== store) return
            _workspaceState.value = loaded
        }
        // Runs after every published load, so a duplicate that persists is warned about again
        // after each reload.
        reportDuplicateIds(loaded)
        // Becomes the baseline the polling loop compares against.
        lastFingerprint = computeFingerprint()
    }

    /**
     * Warns about request ids shared by more than one request; a request that
     * depends on such an id cannot be sent with dependencies.
     */
    private fun reportDuplicateIds(state: WorkspaceState) {
        // Posts one warning per duplicated id, listing every request that uses it.
        for ((id, users) in state.collectionRoot.duplicateRequestIds()) {
            val where = users.joinToString(", ") {
                // Shown relative to the workspace, for example "api/get.json" for /ws/api/get.json
                // under /ws. Falls back to the bare file name when no relative path exists.
                File(it.path).relativeToOrNull(workspaceDir)?.path ?: File(it.path).name
            }
            notifications.warning(
                "Duplicate request id",
                "\"$id\" is used by $where. A request that depends on it cannot be sent with dependencies until one of them is renamed.",
            )
        }
    }

    // ── File system reporting ───────────────────────────────────────

    /** Posts a warning for a file the loader skipped. */
    internal fun reportLoadFailure(file: File, failure: Throwable) {
        // Uses the same relative-or-bare naming as the duplicate warnings.
        val name = file.relativeToOrNull(workspaceDir)?.path ?: file.name
        val error = ErrorMapper.map(failure, """Could not read "${file.name}"""")
        // Rewrites the mapped message behind the file name with its first letter lowercased. A
        // message "Invalid JSON" becomes "api/get.json was skipped — invalid JSON".
        notifications.post(
            error.copy(message = "$name was skipped — ${error.message.replaceFirstChar(Char::lowercaseChar)}"),
            NotificationSeverity.WARNING,
        )
    }

    // ── Debounced reload ────────────────────────────────────────────

    internal fun scheduleReload() {
        // The lock makes cancel-then-launch atomic, so concurrent callers (watch loop, poll loop,
        // edits) leave at most one pending job.
        synchronized(reloadLock) {
            reloadJob?.cancel()
            reloadJob = scope.launch {
                // A cancel during this delay stops the reload. Once `loadWorkspace` has begun it
                // runs to the end, because it never checks for cancellation.
                delay(RELOAD_DEBOUNCE)
                loadWorkspace()
            }
        }
    }

    // ── CRUD delegating to store ────────────────────────────────────

    fun saveRequest(file: File, request: RequestDefinition) {
        // Schedules no reload. The resulting file change reaches the state only through the watch
        // or poll loop.
        store.saveRequest(file, request)
    }

    fun createFolder(parentPath: String?, name: String): File {
        // Store first, reload second. If the store throws, the exception propagates and no reload
        // is scheduled. The remaining edit methods follow the same pattern.
        val result = store.createFolder(parentPath, name)
        scheduleReload()
        return result
    }

    fun createRequest(parentPath: String?, name: String = "New Request"): Pair<File, RequestDefinition> {
        val result = store.createRequest(parentPath, name)
        scheduleReload()
        return result
    }

    fun finalizeNewRequest(file: File, request: RequestDefinition): Pair<File, RequestDefinition> {
        val result = store.finalizeNewRequest(file, request)
        scheduleReload()
        return result
    }

    fun renameRequest(file: File, request: RequestDefinition): Pair<File, RequestDefinition> {
        val result = store.renameRequest(file, request)
        scheduleReload()
        return result
    }

    fun rewriteDependencies(changes: Map<String, String?>): List<File> {
        val result = store.rewriteDependencies(changes)
        // An empty list means no file was rewritten, so there is nothing to reload.
        if (result.isNotEmpty()) scheduleReload()
        return result
    }

    fun rewriteSelectorReferences(change: SelectorRefChange): List<File> {
        val result = store.rewriteSelectorReferences(change)
        if (result.isNotEmpty()) scheduleReload()
        return result
    }

    fun deleteRequest(file: File): Boolean {
        // A reload is scheduled even when the store reports false, as it is after a null duplicate
        // or move below.
        val result = store.deleteRequest(file)
        scheduleReload()
        return result
    }

    fun deleteFolder(dir: File): Boolean {
        val result = store.deleteFolder(dir)
        scheduleReload()
        return result
    }

    fun renameFolder(dir: File, newName: String): File {
        val result = store.renameFolder(dir, newName)
        scheduleReload()
        return result
    }

    fun duplicateRequest(file: File): Pair<File, RequestDefinition>? {
        val result = store.duplicateRequest(file)
        scheduleReload()
        return result
    }

    fun moveRequest(file: File, targetDir: File): File? {
        val result = store.moveRequest(file, targetDir)
        scheduleReload()
        return result
    }

    // ── Selector CRUD ───────────────────────────────────────────────

    fun createSelector(name: String): Selector {
        // Selector edits follow the same store-then-reload pattern as request edits.
        val result = store.createSelector(name)
        scheduleReload()
        return result
    }

    fun addSelectorOption(selector: Selector, label: String): Selector {
        val result = store.addSelectorOption(selector, label)
        scheduleReload()
        return result
    }

    fun saveSelector(selector: Selector): Selector {
        val result = store.saveSelector(selector)
        scheduleReload()
        return result
    }

    fun renameSelector(selector: Selector, newName: String): Selector {
        val result = store.renameSelector(selector, newName)
        scheduleReload()
        return result
    }

    fun deleteSelector(selector: Selector): Boolean {
        val result = store.deleteSelector(selector)
        scheduleReload()
        return result
    }

    fun renameSelectorOption(selector: Selector, optionValue: String, newLabel: String): Selector {
        val result = store.renameSelectorOption(selector, optionValue, newLabel)
        scheduleReload()
        return result
    }

    fun deleteSelectorOption(selector: Selector, optionValue: String): Selector {
        val result = store.deleteSelectorOption(selector, optionValue)
        scheduleReload()
        return result
    }

    // ── Workspace switching ─────────────────────────────────────────

    /**
     * Swap the active workspace.
     *
     * Cancels the current WatchService and polling loop, points at the new
     * [space]'s directory, then restarts watching and polling.
     */
    fun switchWorkspace(space: SpaceDefinition) {
        // `File` equality compares path strings, so the same directory written as a relative path
        // and as an absolute path counts as a switch.
        if (workspaceDir == space.directory) return

        // 1. Cancel old watchers
        watchJob?.cancel()
        pollJob?.cancel()
        // Cancelled under the lock so a concurrent `scheduleReload` cannot slip in a job between
        // cancel and swap.
        synchronized(reloadLock) { reloadJob?.cancel() }

        // 2. Point at new workspace
        workspaceDir = space.directory
        // Must follow the workspaceDir update, because newStore reads it. Swapped under the
        // reload lock, so a load already running sees the switch before it publishes.
        synchronized(reloadLock) { store = newStore() }
        // Published before the reload, so observers see the new space while its tree is still
        // loading.
        _activeSpace.value = space

        // 3. Reload and restart watchers
        loadWorkspace()
        startWatching()
        startPolling()
    }

    /**
     * The store reads the current `workspaceDir`, and its skipped-file errors flow into
     * `reportLoadFailure`.
     */
    private fun newStore() = WorkspaceStore(workspaceDir, onLoadError = ::reportLoadFailure)

    // ── Shutdown ────────────────────────────────────────────────────

    fun shutdown() {
        watchJob?.cancel()
        pollJob?.cancel()
        // Cancelling the scope also cancels any pending reload. Jobs launched afterwards by
        // `scheduleReload` never run.
        scope.cancel()
    }

    // ── Watch ───────────────────────────────────────────────────────

    private fun startWatching() {
        // The root is fixed at launch, which is why `switchWorkspace` must relaunch this job after
        // changing the directory.
        watchJob = scope.launch {
            watchRecursive(workspaceDir.toPath())
        }
    }

    // ── Polling fallback ────────────────────────────────────────────

    private fun startPolling() {
        // Poll more often on macOS.
        val interval = if (isMacOs) 3.toDuration(DurationUnit.SECONDS) else 30.toDuration(DurationUnit.SECONDS)
        // Waits one interval before the first check. Cancellation ends the loop by interrupting
        // `delay`.
        pollJob = scope.launch {
            while (isActive) {
                delay(interval)
                val newFingerprint = computeFingerprint()
                // If a scheduled reload is discarded by the store check, `lastFingerprint` stays
                // stale, so the next tick schedules another reload.
                if (newFingerprint != lastFingerprint) {
                    scheduleReload()
                }
            }
        }
    }

    /** Cheap fingerprint: hash of all .json file paths + lastModified times. */
    internal fun computeFingerprint(): Long {
        // A sum of per-file terms, so walk order does not matter. Long overflow wraps silently.
        var hash = 0L
        val root = workspaceDir.toPath()
        try {
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // The root is never skipped, even if its own name starts with a dot.
                    if (dir == root) return FileVisitResult.CONTINUE
                    if (isIgnoredDirectory(dir.fileName?.toString())) return FileVisitResult.SKIP_SUBTREE
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // Only regular .json files count. Edits to any other file leave the
                    // fingerprint unchanged.
                    if (attrs.isRegularFile && file.fileName?.toString()?.endsWith(".json") == true) {
                        // Changing either the mtime or the path changes this file's term. For
                        // example, mtime 1000 xor path hash 5 gives 1005. The `Int` hash is
                        // sign-extended by `toLong`.
                        hash += attrs.lastModifiedTime().toMillis() xor file.toString().hashCode().toLong()
                    }
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                    // Unreadable entries are passed over. A missing root also lands here, so the
                    // walk yields 0 instead of throwing.
                    return FileVisitResult.CONTINUE
                }
            })
        } catch (_: Exception) {
            // Best effort — skip on error
        }
        // After an exception, whatever partial sum was reached is returned.
        return hash
    }

    // ── WatchService ────────────────────────────────────────────────

    private suspend fun watchRecursive(root: Path) {
        // Keeps the blocking `poll` below on an IO thread.
        withContext(Dispatchers.IO) {
            // `use` closes the watch service when the loop ends through cancellation or an error.
            FileSystems.getDefault().newWatchService().use { watchService ->
                val keys = mutableMapOf<WatchKey, Path>()

                // Registers the given directory and every non-ignored directory beneath it. The
                // starting directory itself is registered whatever its name.
                fun registerWatches(path: Path) {
                    Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
                        override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                            if (dir != path && isIgnoredDirectory(dir.fileName?.toString())) {
                                return FileVisitResult.SKIP_SUBTREE
                            }
                            try {
                                // Event contexts are relative to their watched directory, so each
                                // key is mapped back to that directory.
                                keys[dir.register(
                                    watchService,
                                    StandardWatchEventKinds.ENTRY_CREATE,
                                    StandardWatchEventKinds.ENTRY_DELETE,
                                    StandardWatchEventKinds.ENTRY_MODIFY,
                                )] = dir
                            } catch (_: NoSuchFileException) {
                                // A directory already gone again (renamed, deleted) is skipped like
                                // an unreadable entry, so the watch itself goes on.
                                return FileVisitResult.SKIP_SUBTREE
                            }
                            return FileVisitResult.CONTINUE
                        }

                        override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                            return FileVisitResult.CONTINUE
                        }
                    })
                }

                registerWatches(root)

                while (isActive) {
                    // The 500 ms timeout lets the loop recheck `isActive`. A blocking `take` would
                    // never notice cancellation.
                    val key = watchService.poll(500, TimeUnit.MILLISECONDS) ?: continue
                    // A key missing from the map is skipped.
                    val watchedDir = keys[key] ?: continue

                    for (event in key.pollEvents()) {
                        // OVERFLOW events carry no file name, so they are skipped here. A reload
                        // is still scheduled for the key below.
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) continue
                        val changed = watchedDir.resolve(event.context() as Path)
                        if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE &&
                            !isIgnoredDirectory(changed.fileName?.toString()) &&
                            Files.isDirectory(changed)
                        ) {
                            // New directories are watched so that later changes inside them raise
                            // events. Files created before registration are still picked up by the
                            // full reload.
                            registerWatches(changed)
                        }
                    }

                    // `reset` returns false once the directory can no longer be watched, for
                    // example after deletion, and the key is dropped.
                    if (!key.reset()) keys.remove(key)
                    // Every signalled key schedules a reload, including keys carrying only
                    // overflow events, and the debounce merges them.
                    scheduleReload()
                }
            }
        }
    }
}
