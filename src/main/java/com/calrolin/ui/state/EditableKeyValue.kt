/*
 * Holds one immutable key-value pair with an enabled flag that defaults to true.
 */
package com.calrolin.ui.state

data class EditableKeyValue(
    val key: String,
    val value: String,
    val enabled: Boolean = true
)
