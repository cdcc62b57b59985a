package com.calrolin.engine

import kotlinx.serialization.Serializable

/**
 * The release manifest: the current [version] and the installers published for it,
 * keyed by platform key.
 */
@Serializable
data class UpdateManifest(
    val version: String,
    val installers: Map<String, InstallerEntry> = emptyMap(),
)

/** One platform's installer: its bare [file] name and the hex SHA-256 of its bytes. */
@Serializable
data class InstallerEntry(
    val file: String,
    val sha256: String,
)
