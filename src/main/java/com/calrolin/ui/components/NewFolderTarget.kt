package com.calrolin.ui.components

/**
 * Where a new folder goes: the top level, or under parentPath.
 */
private sealed class NewFolderTarget {
    data object Root : NewFolderTarget()
    data class Inside(val parentPath: String) : NewFolderTarget()
}
