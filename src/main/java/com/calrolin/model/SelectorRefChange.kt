package com.calrolin.model

/** Describes how a selector changed, so references to it can be retargeted. */
data class SelectorRefChange(
    val oldId: String,
    /** The id references are retargeted to; equal to [oldId] when the selector wasn't renamed. */
    val newId: String = oldId,
    /** Per-variable renames, oldName -> newName. */
    val keys: Map<String, String> = emptyMap(),
) {
    /** [keys] with the entries that map to themselves removed. */
    val effectiveKeys: Map<String, String> = keys.filterKeys { old -> keys[old] != old }

    /** True when this change moves nothing and rewriting would be a no-op. */
    fun isEmpty(): Boolean = oldId == newId && effectiveKeys.isEmpty()
}
