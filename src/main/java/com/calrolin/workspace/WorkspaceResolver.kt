package com.calrolin.workspace

import com.calrolin.model.WorkspaceConfig

import java.io.File

import kotlinx.serialization.json.Json

object WorkspaceResolver {

    /**
     * Discover every space (a directory carrying a `workspace.json`) directly under
     * [spacesDir], ordered for display.
     *
     * Returns the full list plus the one to activate initially (the first), or `null`
     * when there are no spaces.
     */
    fun resolve(spacesDir: File): ResolvedSpaces? {
        if (!spacesDir.isDirectory) return null

        // listFiles returns null on an I/O error, which is treated like an empty folder.
        val spaces = spacesDir.listFiles()
            ?.asSequence()
            ?.filter(::isWorkspaceDirectory)
            ?.sortedBy { it.name.lowercase() }
            ?.map(::toSpaceDefinition)
            ?.toList()
            .orEmpty()

        // No spaces gives null, never an empty list.
        val selected = spaces.firstOrNull() ?: return null
        return ResolvedSpaces(selectedSpace = selected, spaces = spaces)
    }

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // Display name comes from workspace.json; falls back to the folder name when unreadable.
    private fun toSpaceDefinition(directory: File): SpaceDefinition {
        val configFile = File(directory, WorkspacePaths.WORKSPACE_CONFIG_FILE)
        val displayName = try {
            // Any read or parse failure falls back to the folder name.
            json.decodeFromString<WorkspaceConfig>(configFile.readText()).name
        } catch (_: Exception) {
            directory.name
        }
        return SpaceDefinition(
            id = directory.name,
            name = displayName,
            directory = directory,
        )
    }

    fun isWorkspaceDirectory(directory: File): Boolean =
        directory.isDirectory && File(directory, WorkspacePaths.WORKSPACE_CONFIG_FILE).isFile

    /**
     * True when one or more of [dir]'s immediate subdirectories is a workspace
     * (carries a `workspace.json`).
     */
    fun containsSpace(dir: File): Boolean =
        dir.isDirectory && dir.listFiles()?.any(::isWorkspaceDirectory) == true

}
