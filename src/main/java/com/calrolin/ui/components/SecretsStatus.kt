/*
 * Pairs an ok flag with a message string.
 */
package com.calrolin.ui.components

internal data class SecretsStatus(val ok: Boolean, val message: String)
