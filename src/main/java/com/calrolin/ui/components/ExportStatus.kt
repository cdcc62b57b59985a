package com.calrolin.ui.components

/**
 * Status text for an export; failed is true when it reports a failure.
 */
private data class ExportStatus(val message: String, val failed: Boolean)
