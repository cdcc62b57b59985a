package com.calrolin.workspace

import com.calrolin.model.CollectionNode
import com.calrolin.model.HttpMethod
import com.calrolin.model.RequestDefinition
import com.calrolin.model.Selector
import com.calrolin.model.SelectorOption
import com.calrolin.model.SelectorRefChange
import com.calrolin.model.WorkspaceConfig
import com.calrolin.model.WorkspaceState
import com.calrolin.model.retargetSelectorRefs
import com.calrolin.model.retargeted
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

/**
 * Matches leading digits plus "-" or "_", e.g. "01-" in "01-notes".
 */
private val orderingPrefixPattern = Regex("""^\d+[-_]""")

class WorkspaceStore(
    private val workspaceDir: File,
    private val json: Json = Json {
        /**
         * Unknown keys are ignored so files containing extra fields still decode instead of being
         * skipped.
         */
        ignoreUnknownKeys = true
        /**
         * Lenient parsing also accepts JSON that is not strictly well-formed, such as unquoted
         * strings.
         */
        isLenient = true
        /**
         * Pretty printing keeps the stored files readable and diffable.
         */
        prettyPrint = true
    },
    private val onLoadError: (File, Throwable) -> Unit = { _, _ -> },
) {
    fun load(): WorkspaceState = WorkspaceState(
        config = loadWorkspaceConfig(),
        collectionRoot = loadCollections(),
        selectors = loadSelectors(),
    )

    /**
     * Persists [request] to [file] as JSON, creating the parent directory
     * if needed. The new content replaces the old.
     */
    fun saveRequest(file: File, request: RequestDefinition) {
        file.parentFile.mkdirs()
        file.writeText(json.encodeToString(RequestDefinition.serializer(), request))
    }

    /**
     * Creates a new subfolder named [name], anchored under [parentPath]
     * (or the workspace's `collections/` root if [parentPath] is null).
     * Returns the new [File]. Throws [IllegalArgumentException] if [name]
     * is blank or contains a path separator.
     */
    fun createFolder(parentPath: String?, name: String): File {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Folder name must not be blank" }
        // Rejecting separators keeps the name to a single path segment under [parent].
        require('/' !in trimmed && '\\' !in trimmed) {
            "Folder name must not contain path separators"
        }
        val parent = parentPath?.let { File(it) } ?: File(workspaceDir, WorkspacePaths.COLLECTIONS_DIR)
        val folder = File(parent, trimmed)
        // If the folder already exists, mkdirs returns false; the result is ignored, so the
        // existing folder is returned.
        folder.mkdirs()
        return folder
    }

    /**
     * Creates a new [HttpMethod.GET] request stub named [name] under
     * [parentPath] (or the workspace's `collections/` root if [parentPath]
     * is null). A blank [name] falls back to `New Request`. Returns the file
     * and the new [RequestDefinition], which gets a random id.
     *
     * The file is `<name>.json`; if that already exists, an incremented
     * numeric suffix is appended (`<name> 2.json`, then `<name> 3.json`, …)
     * until there's a free slot.
     */
    fun createRequest(
        parentPath: String?,
        name: String = "New Request",
    ): Pair<File, RequestDefinition> {
        val parent = parentPath?.let { File(it) } ?: File(workspaceDir, WorkspacePaths.COLLECTIONS_DIR)
        parent.mkdirs()
        val safeName = name.trim().ifEmpty { "New Request" }

        var file = File(parent, "$safeName.json")
        var suffix = 2
        // Here the suffix is separated by a space rather than a dash. For example, `New
        // Request.json` is followed by `New Request 2.json`.
        while (file.exists()) {
            file = File(parent, "$safeName $suffix.json")
            suffix++
        }
        val request = RequestDefinition(
            id = UUID.randomUUID().toString(),
            name = safeName,
            method = HttpMethod.GET,
            url = "",
        )
        file.writeText(json.encodeToString(RequestDefinition.serializer(), request))
        return file to request
    }

    /**
     * Moves a freshly-created [request] from the file written by
     * [createRequest] to its `<name>-<method>` slug. Preserves any ordering
     * prefix on [file]. If the slug collides with a different request,
     * appends a numeric suffix.
     *
     * Returns the new file and a [RequestDefinition] whose id is the chosen
     * slug.
     */
    fun finalizeNewRequest(
        file: File,
        request: RequestDefinition,
    ): Pair<File, RequestDefinition> = writeUnderSlug(file, request)

    /**
     * Moves [request] to the slug derived from its current name and method,
     * and sets its id to that slug. See [writeUnderSlug].
     */
    fun renameRequest(
        file: File,
        request: RequestDefinition,
    ): Pair<File, RequestDefinition> = writeUnderSlug(file, request)

    /**
     * Persists [request] to a slug derived from `<name>-<method>`,
     * preserving any ordering prefix already in [file]'s name. If the
     * derived slug is held by another file or used as another request's id,
     * appends a numeric suffix (`-2`, `-3`, …) until it's free. The request's
     * id becomes the chosen slug. Removes the old file when the new one
     * differs.
     *
     * Shared by [renameRequest] and [finalizeNewRequest], which behave
     * identically.
     */
    private fun writeUnderSlug(
        file: File,
        request: RequestDefinition,
    ): Pair<File, RequestDefinition> {
        val oldName = file.name
        val prefix = orderingPrefix(oldName)
        val baseSlug = buildRequestSlug(request.name, request.method)
        // Walk past ids used by other requests, not just files on disk.
        val taken = requestIds(except = file)
        var slug = baseSlug
        var suffix = 2
        var newFile = File(file.parentFile, "$prefix$slug.json")
        // The own-file exemption keeps a request on its current file when the slug is unchanged.
        // For example, if the base slug is held by another request, this tries `<base>-2`, then
        // `<base>-3`, and so on.
        while ((newFile.exists() && newFile != file) || slug in taken) {
            slug = "$baseSlug-$suffix"
            newFile = File(file.parentFile, "$prefix$slug.json")
            suffix++
        }
        // The id always equals the file's slug without the ordering prefix.
        val target = request.copy(id = slug)
        newFile.writeText(json.encodeToString(RequestDefinition.serializer(), target))
        // The new file is written before the old one is removed, so a failed write throws here and
        // leaves the original file in place.
        if (newFile != file && file.exists()) file.delete()
        return newFile to target
    }

    /** Slugified name and lowercased method, dash-separated. */
    private fun buildRequestSlug(name: String, method: HttpMethod): String {
        val nameSlug = slugify(name, "request")
        return "$nameSlug-${method.name.lowercase()}"
    }

    /** Returns the file name's leading ordering prefix if present, else empty. */
    private fun orderingPrefix(fileName: String): String =
        orderingPrefixPattern.find(fileName)?.value ?: ""

    /**
     * Rewrites dependency references inside every request JSON in the
     * workspace using the supplied [changes] (oldId → newId). Only requests
     * that depend on one of the changed ids are written.
     *
     * @return the list of files that were rewritten on disk.
     */
    fun rewriteDependencies(changes: Map<String, String?>): List<File> {
        // Empty changes return at once, skipping the scan of the whole collections tree.
        if (changes.isEmpty()) return emptyList()
        return requestFiles().mapNotNull { file ->
            val request = decodeQuietly(file) ?: return@mapNotNull null
            // Only files whose dependencies include a changed id are decoded and rewritten; all
            // other files keep their bytes.
            if (request.dependencies.none { it in changes }) return@mapNotNull null
            val updated = request.withDependencies(request.dependencies.retargeted(changes))
            file.writeText(json.encodeToString(RequestDefinition.serializer(), updated))
            file
        }
    }

    /**
     * Rewrites selector references inside every request JSON and every
     * selector-library JSON in the workspace using the supplied [change].
     * Files whose content is unchanged are left alone.
     *
     * @return the request and selector files that were rewritten on disk.
     */
    fun rewriteSelectorReferences(change: SelectorRefChange): List<File> {
        if (change.isEmpty()) return emptyList()
        val rewrittenRequests = requestFiles().mapNotNull { file ->
            val request = decodeQuietly(file) ?: return@mapNotNull null
            val retargeted = request.retargetSelectorRefs(change)
            // The comparison is structural equality, so files with no matching selector reference
            // are not rewritten.
            if (retargeted == request) return@mapNotNull null
            file.writeText(json.encodeToString(RequestDefinition.serializer(), retargeted))
            file
        }
        // Selector libraries can carry references too, so they are rewritten as well.
        val rewrittenSelectors = selectorFiles().mapNotNull { file ->
            val selector = runCatching {
                json.decodeFromString(Selector.serializer(), file.readText())
            }.getOrNull() ?: return@mapNotNull null
            val retargeted = selector.retargetSelectorRefs(change)
            if (retargeted == selector) return@mapNotNull null
            file.writeText(json.encodeToString(Selector.serializer(), retargeted))
            file
        }
        return rewrittenRequests + rewrittenSelectors
    }

    /** Every selector-library JSON file in `selectors/`. */
    private fun selectorFiles(): List<File> =
        File(workspaceDir, WorkspacePaths.SELECTORS_DIR).listFiles()?.filter { it.isFile && it.extension == "json" }
            .orEmpty()

    /** The ids of every request on disk, optionally ignoring [except]. */
    private fun requestIds(except: File? = null): Set<String> {
        // Paths are compared in absolute form, so a relative and an absolute path to the same file
        // count as equal.
        val skip = except?.absoluteFile
        return requestFiles()
            .filter { it.absoluteFile != skip }
            .mapNotNullTo(HashSet()) { decodeQuietly(it)?.id }
    }

    // This walk is recursive through all subfolders, whereas selectorFiles reads only the top
    // level of `selectors/`.
    private fun requestFiles(): List<File> = File(workspaceDir, WorkspacePaths.COLLECTIONS_DIR)
        .walkTopDown()
        .filter { it.isFile && it.extension == "json" }
        .toList()

    // Unlike safeDecodeOrNull, this does not call onLoadError. Scans for ids and rewrites
    // therefore skip broken files without reporting them again.
    private fun decodeQuietly(file: File): RequestDefinition? =
        runCatching { json.decodeFromString(RequestDefinition.serializer(), file.readText()) }.getOrNull()

    /**
     * Deletes the request file at [file]. Returns true if the file existed
     * and was removed; false if it was already gone (idempotent — a second
     * call after a successful delete returns false rather than throwing).
     * Caller should drop the on-disk path from any in-memory collection
     * tree it holds — this function does not touch caller state.
     */
    fun deleteRequest(file: File): Boolean = file.isFile && file.delete()

    /**
     * Recursively deletes the folder at [dir]. Returns true if the folder
     * and all of its contents are removed. Refuses to act on paths outside
     * of the workspace's `collections/` directory (returns false rather
     * than throwing). Idempotent: a second call on an already-deleted
     * folder returns false.
     */
    fun deleteFolder(dir: File): Boolean {
        val canonical = canonicalFolderBelowCollections(dir) ?: return false
        // deleteRecursively can remove part of the tree and still return false.
        return canonical.deleteRecursively()
    }

    /**
     * Renames the folder at [dir] to [newName] (a single segment — no `/`
     * or `\`, not blank, not `.` or `..`). Same path-traversal guard as
     * [deleteFolder]: [dir] has to resolve strictly below the canonical
     * `workspaceDir/collections` root. Refuses to overwrite an existing
     * sibling with the new name.
     *
     * Passing the folder's current name is a no-op and returns [dir]
     * unchanged.
     */
    fun renameFolder(dir: File, newName: String): File {
        val trimmed = newName.trim()
        require(trimmed.isNotEmpty()) { "Folder name must not be blank" }
        require('/' !in trimmed && '\\' !in trimmed) {
            "Folder name must not contain path separators"
        }
        require(trimmed != "." && trimmed != "..") {
            "\"$trimmed\" is not a valid folder name"
        }
        require(canonicalFolderBelowCollections(dir) != null) {
            "\"${dir.name}\" is not a folder inside the workspace's collections"
        }
        // The no-op check runs after the guards, so an invalid name or an outside [dir] still
        // throws even when the names match.
        if (trimmed == dir.name) return dir
        val target = File(dir.parentFile, trimmed)
        // On a case-insensitive filesystem, renaming `Foo` to `foo` finds an existing target that
        // is the same folder. isSameFile lets that rename through while still refusing a real
        // sibling.
        if (target.exists() && !Files.isSameFile(target.toPath(), dir.toPath())) {
            throw IllegalArgumentException(
                "A file or folder named \"$trimmed\" already exists next to \"${dir.name}\"",
            )
        }
        // Without REPLACE_EXISTING this throws if a target appeared after the check above, so an
        // existing entry is never overwritten.
        Files.move(dir.toPath(), target.toPath())
        return target
    }

    /**
     * Resolves [dir] to its canonical absolute form *only* if it is a
     * directory strictly below `workspaceDir/collections` (passing the
     * collections root itself, or anything that canonicalises into it,
     * returns null). The shared guard for [deleteFolder] and [renameFolder].
     */
    private fun canonicalFolderBelowCollections(dir: File): File? {
        // A plain file or a missing path returns null, so deleteFolder returns false and
        // renameFolder throws.
        if (!dir.isDirectory) return null
        // Canonicalising resolves `..` segments and symlinks first, so a link pointing outside
        // collections fails the startsWith check below.
        val canonical = runCatching { dir.canonicalFile }.getOrNull() ?: return null
        val collectionsRoot = runCatching {
            File(workspaceDir, WorkspacePaths.COLLECTIONS_DIR).canonicalFile
        }.getOrNull() ?: return null
        // Kotlin's File.startsWith compares whole path segments, so a sibling such as
        // `collections2` does not match. The inequality check rejects the collections root itself.
        return if (canonical != collectionsRoot && canonical.startsWith(collectionsRoot)) {
            canonical
        } else {
            null
        }
    }

    /**
     * Re-parents the on-disk JSON file at [sourceFile] under the directory
     * [targetDir]. The source name is preserved; if a sibling file already
     * uses that name the new file gets a `-2`, `-3`, … suffix. Returns the
     * new file path, [sourceFile] itself if it already lives in [targetDir],
     * or `null` if the source is missing / target is not a directory / the
     * move fails.
     *
     * Caller is responsible for updating any in-memory navigation state
     * to point at the returned file. The store only touches disk.
     */
    fun moveRequest(sourceFile: File, targetDir: File): File? {
        if (!sourceFile.isFile || !targetDir.isDirectory) return null
        if (sourceFile.parentFile == targetDir) return sourceFile
        var newFile = File(targetDir, sourceFile.name)
        var suffix = 2
        while (newFile.exists()) {
            // The suffix is inserted before a fixed `.json` extension. For example, `login.json`
            // becomes `login-2.json`, then `login-3.json`.
            newFile = File(targetDir, "${sourceFile.nameWithoutExtension}-$suffix.json")
            suffix++
        }
        return runCatching {
            // Files.move throws if newFile was created after the existence loop. runCatching turns
            // that, or any other move failure, into null.
            Files.move(sourceFile.toPath(), newFile.toPath())
            newFile
        }.getOrNull()
    }

    /**
     * Copies the request at [sourceFile] into its own parent directory.
     * The copy is named `<old> copy` and its file uses the slug built from
     * that name and the method, then `-2`, `-3`, … until it collides with
     * neither a file nor an existing request id. The copy's id is its file
     * slug.
     *
     * Returns the new file plus its in-memory definition, or `null` if
     * the source is missing or can't be decoded.
     */
    fun duplicateRequest(sourceFile: File): Pair<File, RequestDefinition>? {
        val source = safeDecodeOrNull(sourceFile, RequestDefinition.serializer())
            ?: return null
        val newName = "${source.name} copy"
        val baseSlug = buildRequestSlug(newName, source.method)
        // Like renameRequest, walk past ids already used by other requests.
        val taken = requestIds()
        var target = File(sourceFile.parentFile, "$baseSlug.json")
        var suffix = 2
        // The source's own id is in taken, so the copy can never reuse it.
        while (target.exists() || target.nameWithoutExtension in taken) {
            target = File(sourceFile.parentFile, "$baseSlug-$suffix.json")
            suffix++
        }
        val copy = source.copy(
            id = target.nameWithoutExtension,
            name = newName,
        )
        target.writeText(json.encodeToString(RequestDefinition.serializer(), copy))
        return target to copy
    }

    // ── Selectors ──────────────────────────────────────────────────────

    /**
     * Creates a new selector library named [name] under `selectors/`. The
     * file is named by the slugified name, with `-2`, `-3`, … suffixes
     * appended on collision. A blank [name] falls back to `New Selector`.
     */
    fun createSelector(name: String): Selector {
        val dir = File(workspaceDir, WorkspacePaths.SELECTORS_DIR).apply { mkdirs() }
        val safeName = name.trim().ifEmpty { "New Selector" }
        val slug = slugify(safeName, "selector")
        var file = File(dir, "$slug.json")
        var suffix = 2
        while (file.exists()) {
            file = File(dir, "$slug-$suffix.json")
            suffix++
        }
        val selector = Selector(
            id = file.nameWithoutExtension,
            name = safeName,
            options = emptyList(),
        )
        file.writeText(json.encodeToString(Selector.serializer(), selector))
        // The JSON is written from the selector before sourceFile is set. Only the returned copy
        // carries the path.
        return selector.copy(sourceFile = file.path)
    }

    /** Appends a new option to [selector] with [label], seeded by slugifying it. */
    fun addSelectorOption(selector: Selector, label: String): Selector {
        val safeLabel = label.trim().ifEmpty { "New Option" }
        // Option values are kept unique within one selector, while labels may repeat.
        val taken = selector.options.mapTo(mutableSetOf()) { it.value }
        val base = slugify(safeLabel, "option")
        var value = base
        var suffix = 2
        while (value in taken) {
            value = "$base-$suffix"
            suffix++
        }
        val updated = selector.copy(
            options = selector.options + SelectorOption(value = value, label = safeLabel),
        )
        return saveSelector(updated)
    }

    /**
     * Writes the selector back to its source path. If the selector has not
     * been persisted yet (null sourceFile), creates a new file under
     * `selectors/` named by its id. Returns the selector with sourceFile set.
     */
    fun saveSelector(selector: Selector): Selector {
        val file = selector.sourceFile?.let { File(it) }
            ?: File(workspaceDir, "${WorkspacePaths.SELECTORS_DIR}/${selector.id}.json")
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(Selector.serializer(), selector))
        return selector.copy(sourceFile = file.path)
    }

    /**
     * Renames [selector] to [newName] — writes the library to
     * `selectors/<slug>.json`, removing the old file when the path changed.
     * Any `-2`/`-3`/… collision suffix is applied against files other than
     * the one being renamed, so the library keeps its file when the slug is
     * unchanged. The `id` becomes the new file slug. Blank names are a no-op.
     * Returns the selector with the updated `id`, `name` and `sourceFile`.
     */
    fun renameSelector(selector: Selector, newName: String): Selector {
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return selector
        val dir = File(workspaceDir, WorkspacePaths.SELECTORS_DIR).apply { mkdirs() }
        val oldFile = selector.sourceFile?.let { File(it) }
        val slug = slugify(trimmed, "selector")
        var target = File(dir, "$slug.json")
        var suffix = 2
        // The library's own file does not count as a collision, so a rename that keeps the same
        // slug overwrites it in place.
        while (target.exists() && target != oldFile) {
            target = File(dir, "$slug-$suffix.json")
            suffix++
        }
        val renamed = selector.copy(id = target.nameWithoutExtension, name = trimmed)
        target.writeText(json.encodeToString(Selector.serializer(), renamed))
        // Deletion happens only after the new file is written, and only when the path actually
        // changed.
        if (oldFile != null && oldFile != target && oldFile.exists()) oldFile.delete()
        return renamed.copy(sourceFile = target.path)
    }

    /**
     * Deletes the selector library file. Returns true if the file existed
     * and was removed. Idempotent — a second call after a successful delete
     * returns false rather than throwing.
     */
    fun deleteSelector(selector: Selector): Boolean {
        val file = selector.sourceFile?.let { File(it) }
            ?: File(workspaceDir, "${WorkspacePaths.SELECTORS_DIR}/${selector.id}.json")
        // The isFile check makes a second delete return false instead of failing.
        return file.isFile && file.delete()
    }

    /**
     * Renames the option identified by [optionValue] inside [selector] to
     * [newLabel], then writes the library back to disk. Leaves the option's
     * value untouched. Silently returns the selector unchanged when
     * [newLabel] is blank or [optionValue] is not present in
     * [selector.options]. Returns the updated selector with the persisted
     * `sourceFile`.
     */
    fun renameSelectorOption(
        selector: Selector,
        optionValue: String,
        newLabel: String,
    ): Selector {
        val trimmed = newLabel.trim()
        if (trimmed.isEmpty()) return selector
        // An unknown option value returns early without writing to disk.
        if (selector.options.none { it.value == optionValue }) return selector
        val updated = selector.copy(
            options = selector.options.map { opt ->
                if (opt.value == optionValue) opt.copy(label = trimmed) else opt
            },
        )
        return saveSelector(updated)
    }

    /**
     * Removes the option identified by [optionValue] from [selector]. If the
     * deleted option was the library's `defaultValue`, the default is cleared
     * to null rather than left dangling on a non-existent entry.
     */
    fun deleteSelectorOption(selector: Selector, optionValue: String): Selector {
        val remaining = selector.options.filterNot { it.value == optionValue }
        // The default survives only if some remaining option still carries that value; otherwise
        // it becomes null.
        val newDefault = selector.defaultValue?.takeIf { dv -> remaining.any { it.value == dv } }
        val updated = selector.copy(options = remaining, defaultValue = newDefault)
        return saveSelector(updated)
    }

    private fun loadSelectors(): List<Selector> {
        val selectorsDir = File(workspaceDir, WorkspacePaths.SELECTORS_DIR)
        if (!selectorsDir.exists()) return emptyList()
        return selectorsDir
            .listFiles()
            ?.asSequence()
            ?.filter { it.extension == "json" }
            ?.sortedBy { it.name.lowercase() }
            ?.mapNotNull { file ->
                safeDecodeOrNull(file, Selector.serializer())?.copy(sourceFile = file.path)
            }
            ?.toList()
            ?: emptyList()
    }

    private fun loadWorkspaceConfig(): WorkspaceConfig {
        val configFile = File(workspaceDir, WorkspacePaths.WORKSPACE_CONFIG_FILE)
        // If the config is missing or unreadable, the workspace falls back to a config named after
        // its directory.
        return safeDecodeOrNull(configFile, WorkspaceConfig.serializer())
            ?: WorkspaceConfig(name = workspaceDir.name)
    }

    private fun loadCollections(): List<CollectionNode> {
        val collectionsDir = File(workspaceDir, WorkspacePaths.COLLECTIONS_DIR)
        if (!collectionsDir.exists()) return emptyList()
        return buildTree(collectionsDir)
    }

    private fun buildTree(directory: File): List<CollectionNode> =
        directory.listFiles()
            ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
            ?.mapNotNull { file ->
                when {
                    file.isDirectory -> CollectionNode(
                        name = file.name,
                        path = file.path,
                        isFolder = true,
                        children = buildTree(file),
                    )
                    // A JSON file that fails to decode is dropped from the tree and reported
                    // through onLoadError; other extensions are ignored silently.
                    file.extension == "json" -> safeDecodeOrNull(file, RequestDefinition.serializer())
                        ?.let { request ->
                            CollectionNode(
                                name = request.name,
                                path = file.path,
                                isFolder = false,
                                request = request,
                            )
                        }
                    else -> null
                }
            }
            ?: emptyList()

    // Broken definitions are skipped (so one bad file doesn't blank the whole
    // collections tree) but reported through [onLoadError] rather than
    // swallowed. Missing files are the normal absence case and stay silent.
    private fun <T> safeDecodeOrNull(file: File, serializer: DeserializationStrategy<T>): T? {
        // A missing file is the normal absence case, so it returns null without reporting.
        if (!file.isFile) return null
        return runCatching { json.decodeFromString(serializer, file.readText()) }
            .onFailure { onLoadError(file, it) }
            .getOrNull()
    }
}
