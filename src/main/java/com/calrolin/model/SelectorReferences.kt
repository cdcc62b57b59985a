package com.calrolin.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Matches `{{selector.<id>.<varName>}}`. */
private val selectorVariableRef = Regex("""\{\{(\s*)selector\.([^.{}\s]+)\.([^{}]*?)(\s*)}}""")

/** `{{selector.<id>…` up to where the id ends — a `}}` or the start of the variable segment. */
private val selectorIdRef = Regex("""\{\{(\s*)selector\.([^.{}\s]+)(?=\s*}}|\.)""")

private val treeJson = Json { ignoreUnknownKeys = true }

/**
 * Rewrite `{{selector.id…}}` references in [this] string per [change].
 *
 * Variable renames and the id change are applied in separate passes: variables first,
 * while references still carry the old id, then the id itself.
 *
 * References to *other* selectors are left untouched — only [SelectorRefChange.oldId]
 * is ever rewritten, so an empty change (or a string with no `{{`) comes back as the
 * same instance.
 */
fun String.retargetSelectorRefs(change: SelectorRefChange): String {
    if (change.isEmpty() || "{{" !in this) return this
    var out = this
    val keys = change.effectiveKeys
    if (keys.isNotEmpty()) {
        // Variables go first because this pass matches on oldId; after the id pass those
        // references would carry newId and no longer match. With keys x->y, "{{ selector.a.x }}"
        // becomes "{{ selector.a.y }}".
        out = selectorVariableRef.replace(out) { match ->
            val leading = match.groupValues[1]
            val id = match.groupValues[2]
            val key = match.groupValues[3]
            val trailing = match.groupValues[4]
            // The key is looked up exactly as written, since the lazy group leaves trailing
            // whitespace to group 4.
            val newKey = keys[key]
            if (id == change.oldId && newKey != null) {
                "{{${leading}selector.${id}.$newKey$trailing}}"
            } else {
                match.value
            }
        }
    }
    if (change.oldId != change.newId) {
        // The lookahead consumes nothing past the id, so any ".var}}" or "}}" after it is kept.
        // With a->b, "{{selector.a.x}}" becomes "{{selector.b.x}}".
        out = selectorIdRef.replace(out) { match ->
            val leading = match.groupValues[1]
            val id = match.groupValues[2]
            if (id == change.oldId) "{{${leading}selector.${change.newId}" else match.value
        }
    }
    return out
}

/** Transform every string primitive in a JSON tree; numbers, booleans and keys pass through. */
fun JsonElement.mapStrings(transform: (String) -> String): JsonElement = when (this) {
    is JsonObject -> JsonObject(mapValues { (_, v) -> v.mapStrings(transform) })
    is JsonArray -> JsonArray(map { it.mapStrings(transform) })
    is JsonPrimitive -> if (isString) JsonPrimitive(transform(content)) else this
}

/**
 * Apply [transform] to every *string leaf* of [value].
 *
 * The value is encoded to a `JsonElement` tree, transformed, and decoded back only when
 * the tree actually changed; otherwise [value] itself is returned.
 */
fun <T> KSerializer<T>.mapStrings(value: T, transform: (String) -> String): T {
    val tree = treeJson.encodeToJsonElement(this, value)
    val mapped = tree.mapStrings(transform)
    // Decoding is skipped when no string changed, so the caller gets the same instance back.
    return if (mapped == tree) value else treeJson.decodeFromJsonElement(this, mapped)
}

/** Rewrite selector references in every string value of a request. */
fun RequestDefinition.retargetSelectorRefs(change: SelectorRefChange): RequestDefinition =
    if (change.isEmpty()) this
    else RequestDefinition.serializer().mapStrings(this) { it.retargetSelectorRefs(change) }

/** Rewrite selector references inside a selector's own option values ("selector chains"). */
fun Selector.retargetSelectorRefs(change: SelectorRefChange): Selector =
    if (change.isEmpty()) this
    else copy(options = options.map { option ->
        option.copy(variables = option.variables.mapValues { (_, v) -> v.retargetSelectorRefs(change) })
    })
