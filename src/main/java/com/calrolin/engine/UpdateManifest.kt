package com.calrolin.engine

import kotlinx.serialization.Serializable

/**
 * The release manifest: the current [version] and the installers published for it,
 * keyed by platform key.
 */
@Serializable
public data class UpdateManifest(
    val version: String,
    val installers: Map<String, InstallerEntry> = emptyMap(),
)
