package com.calrolin.workspace

import com.calrolin.model.WorkspaceConfig

import java.io.File
import java.io.IOException

import kotlinx.serialization.json.Json

object WorkspaceCreator {

    /** The longest name [nameError] accepts. */
    const val MAX_NAME_LENGTH: Int = 80

    /**
     * The reason [name] can't be used as a *new* project's name, or `null` when it can.
     *
     * Rejects a blank/whitespace-only name or one over [MAX_NAME_LENGTH]; and a name
     * that case-insensitively matches one in [existingNames], so two projects can't
     * share a name (even if they differ only in case). Pure, no UI, so callers can show
     * the message and gate their confirm action on `nameError(...) == null`.
     */
    fun nameError(name: String, existingNames: Collection<String>): String? {
        // Both sides are trimmed, so " Notes " clashes with an existing "notes".
        val trimmed = name.trim()
        return when {
            trimmed.isEmpty() -> "Please enter a project name."
            trimmed.length > MAX_NAME_LENGTH -> "The name is too long (at most $MAX_NAME_LENGTH characters)."
            existingNames.any { it.trim().equals(trimmed, ignoreCase = true) } ->
                "A project named \"$trimmed\" already exists."
            else -> null
        }
    }

    /**
     * Create a new, empty project under [spacesDir] and return its folder.
     * Throws if [name] is blank, or if the folder can't be created; callers
     * validate via [nameError] first.
     */
    fun create(spacesDir: File, name: String): File {
        val trimmedName = name.trim()
        require(trimmedName.isNotEmpty()) { "Workspace name must not be blank" }

        val baseSlug = slugify(trimmedName, "workspace")
        var directory = File(spacesDir, baseSlug)
        var suffix = 2
        // Picks the first free folder. "my-app" is tried first, then "my-app-2", "my-app-3" and so
        // on, so an existing project is never overwritten.
        while (directory.exists()) {
            directory = File(spacesDir, "$baseSlug-$suffix")
            suffix++
        }

        // mkdirs returns false if the folder already exists. A folder created by someone else
        // after the check above therefore fails here rather than being shared.
        if (!directory.mkdirs()) {
            throw IOException("Could not create the folder ${directory.path}")
        }

        // This file is what makes the folder count as a project. If the write throws, the empty
        // folder stays behind and is skipped by WorkspaceResolver.
        File(directory, WorkspacePaths.WORKSPACE_CONFIG_FILE).writeText(
            json.encodeToString(WorkspaceConfig.serializer(), WorkspaceConfig(name = trimmedName)),
        )
        return directory
    }

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        isLenient = true
    }
}
