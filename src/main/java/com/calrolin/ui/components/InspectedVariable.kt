/*
 * Pairs a variable reference string with a value string.
 */
package com.calrolin.ui.components

internal data class InspectedVariable(val reference: String, val value: String)
