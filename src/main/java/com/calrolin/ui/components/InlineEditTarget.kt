package com.calrolin.ui.components

/** What the inline editor is editing: an existing selector being renamed, or a new one. */
internal sealed class InlineEditTarget {
    /**
     * Holds the id so the rename applies to that one selector.
     */
    data class RenameSelector(val selectorId: String) : InlineEditTarget()
    data object NewSelector : InlineEditTarget()
}
