/*
 * One selector choice; variables fall back to an empty map when absent.
 */
package com.calrolin.model

import kotlinx.serialization.Serializable

@Serializable
data class SelectorOption(
    val value: String,
    val label: String,
    val variables: Map<String, String> = emptyMap()
)
