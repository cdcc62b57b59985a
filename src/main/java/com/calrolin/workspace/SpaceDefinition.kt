/*
 * Immutable value pairing a space's id and name with its directory.
 */
package com.calrolin.workspace

import java.io.File

data class SpaceDefinition(
    val id: String,
    val name: String,
    val directory: File,
)
