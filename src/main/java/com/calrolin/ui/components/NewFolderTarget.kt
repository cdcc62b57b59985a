/*
 * Chooses whether a new folder goes at the top level or under a parent path.
 */
package com.calrolin.ui.components

internal sealed class NewFolderTarget {
    data object Root : NewFolderTarget()
    data class Inside(val parentPath: String) : NewFolderTarget()
}
