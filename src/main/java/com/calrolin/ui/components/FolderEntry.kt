package com.calrolin.ui.components

/** A collection folder, flattened with its nesting depth. */
internal data class FolderEntry(val label: String, val path: String, val depth: Int)
