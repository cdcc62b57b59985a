package com.calrolin.workspace

import java.io.File
import java.security.MessageDigest

/**
 * App-wide per-user data directory and helpers for deriving keys from a
 * space directory.
 */
object AppData {

    /**
     * The per-user data directory (the same directory as the config file).
     * Located per OS:
     * Linux `~/.config/synapse`, macOS `~/Library/Application Support/Synapse`,
     * Windows `%APPDATA%\Synapse`.
     */
    fun directory(): File = AppConfig.configFile().parentFile

    /**
     * Derive a stable, filesystem-safe key for a space directory. The key
     * combines the sanitized directory name with the first 16 hex digits of
     * a SHA-256 hash of the space's absolute path, so spaces with the same
     * name in different directories get different keys.
     */
    fun spaceKey(spaceDir: File): String {
        // 16 hex digits are the first 8 digest bytes. The absolute path is not canonicalized, so
        // two routes to one folder through a symlink give different keys.
        val pathHash = MessageDigest.getInstance("SHA-256")
            .digest(spaceDir.absoluteFile.path.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(16)
        // A root directory has an empty name and becomes "space". Each disallowed character
        // becomes "_", so "My Space!" turns into "My_Space_".
        val name = spaceDir.name.ifBlank { "space" }
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
        return "$name-$pathHash"
    }
}
