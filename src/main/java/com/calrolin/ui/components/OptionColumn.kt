/*
 * Pairs a shown label with an optional value that can be null.
 */
package com.calrolin.ui.components

internal data class OptionColumn(val value: String?, val label: String)
