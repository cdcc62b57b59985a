/*
 * Holds one variable row: a key, its list of values, and an originalKey that defaults to null.
 */
package com.calrolin.ui.components

internal data class VariableRow(val key: String, val values: List<String>, val originalKey: String? = null)
