package com.calrolin.workspace

import com.calrolin.engine.SecretsStore

import java.io.File
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

object WorkspaceDeleter {

    fun delete(
        spacesDir: File,
        spaceDir: File,
        secretsDir: File = SecretsStore.defaultBaseDir(),
        stateDir: File = SpaceStateStore.defaultBaseDir(),
    ) {
        // Guardrails: refuse a directory outside the spaces root, or one that isn't a
        // space, rather than let a stray path delete something the user didn't mean.
        val parent = spaceDir.absoluteFile.parentFile
        // Canonical paths stop ".." or symlinks from passing as a child of the spaces root. If
        // resolution fails, the folder counts as outside.
        require(parent != null && parent.sameDirectory(spacesDir)) {
            "\"${spaceDir.name}\" is not inside the spaces directory"
        }
        require(WorkspaceResolver.isWorkspaceDirectory(spaceDir)) {
            "\"${spaceDir.name}\" is not a Synapse project (no workspace.json)"
        }

        // The tree goes first. If it throws, the secrets and saved state are kept.
        deleteTree(spaceDir.absoluteFile.toPath())

        // Also drop the project's stored secrets and saved state.
        SecretsStore.forget(spaceDir, secretsDir)
        SpaceStateStore(stateDir).delete(spaceDir)
    }

    private fun File.sameDirectory(other: File): Boolean =
        runCatching { canonicalFile == other.canonicalFile }.getOrDefault(false)

    private fun deleteTree(root: Path) {
        // Symlinks are not followed by default, so a link inside the project is removed itself and
        // its target is left alone.
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                deleteOne(file)
                return FileVisitResult.CONTINUE
            }

            // Runs after the directory's entries are gone, since a non-empty directory can't be
            // deleted.
            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                // Stops the walk if the directory couldn't be fully listed, rather than trying to
                // delete a directory that still has entries.
                if (exc != null) throw exc
                deleteOne(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }

    /**
     * Delete [path], making it writable first if the plain delete is denied.
     */
    private fun deleteOne(path: Path) {
        try {
            Files.delete(path)
        } catch (e: AccessDeniedException) {
            // A read-only entry can deny deletion. The retry happens once; a second failure
            // propagates.
            path.toFile().setWritable(true)
            Files.delete(path)
        }
    }
}
