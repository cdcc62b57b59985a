/*
 * Pairs an export result message with a flag marking failure.
 */
package com.calrolin.ui.components

internal data class ExportStatus(val message: String, val failed: Boolean)
