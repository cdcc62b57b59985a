package com.calrolin.ui.components

/** One tab pill: label plus whether it holds text and has unsaved edits. */
data class PillTab(val label: String, val hasContent: Boolean = false, val dirty: Boolean = false)
