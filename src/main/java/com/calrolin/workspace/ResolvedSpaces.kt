/*
 * Groups one chosen SpaceDefinition with a list of SpaceDefinition values.
 */
package com.calrolin.workspace

data class ResolvedSpaces(
    val selectedSpace: SpaceDefinition,
    val spaces: List<SpaceDefinition>,
)
