/*
 * Serializable selector with its options; the Transient sourceFile is never encoded and is null
 * after decoding.
 */
package com.calrolin.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Selector(
    val id: String,
    val name: String,
    val defaultValue: String? = null,
    val options: List<SelectorOption>,
    @Transient
    val sourceFile: String? = null
)
