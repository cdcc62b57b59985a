package com.calrolin

import java.util.Properties

/**
 * Build metadata.
 *
 * The version is read at runtime from a `version.properties` resource on the
 * classpath. If the resource is missing, unreadable or has no non-blank
 * `version` entry, [version] falls back to [LOCAL_BUILD].
 */
object BuildInfo {
    const val LOCAL_BUILD = "local-build"

    /** The resolved version string, or [LOCAL_BUILD] when none is available. */
    val version: String by lazy {
        // Any failure while opening or parsing the resource becomes null here, so a bad file never
        // prevents startup.
        val fromResource = runCatching {
            BuildInfo::class.java.getResourceAsStream("/version.properties")
                ?.use { stream -> Properties().apply { load(stream) }.getProperty("version") }
        }.getOrNull()
        // Blank or whitespace-only values count as absent.
        fromResource?.trim()?.takeIf { it.isNotEmpty() } ?: LOCAL_BUILD
    }
}
