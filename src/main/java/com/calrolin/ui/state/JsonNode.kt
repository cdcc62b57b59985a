package com.calrolin.ui.state

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

data class JsonNode(
    /** Stable identity; independent of position. */
    val id: Long = nodeIds.incrementAndGet(),
    val key: String = "",
    val type: JsonNodeType = JsonNodeType.String,
    val value: String = "",
    val enabled: Boolean = true,
    val children: List<JsonNode> = emptyList(),
) {
    /** True when a Number node's text is not a valid JSON number. */
    val numberInvalid: Boolean
        get() = type == JsonNodeType.Number && !jsonNumberPattern.matches(value.trim())

    // Equality compares content only; the id is left out.
    override fun equals(other: Any?): Boolean =
        other is JsonNode && key == other.key && type == other.type && value == other.value &&
            enabled == other.enabled && children == other.children

    /**
     * This uses the same fields as equals and leaves out id, so equal nodes always hash alike.
     */
    override fun hashCode(): Int = listOf(key, type, value, enabled, children).hashCode()

    // ---- navigation ----

    fun find(id: Long): JsonNode? {
        if (this.id == id) return this
        for (child in children) {
            // Depth-first and pre-order: the first node carrying the id wins, so ids must stay
            // unique within a tree.
            child.find(id)?.let { return it }
        }
        return null
    }

    fun update(id: Long, transform: (JsonNode) -> JsonNode): JsonNode =
        if (this.id == id) {
            transform(this)
        } else if (children.isEmpty()) {
            this
        } else {
            // Every container on the way is copied even when the id is absent; the result still
            // equals the input because id is not compared.
            copy(children = children.map { it.update(id, transform) })
        }

    /**
     * Only children are filtered, so the root itself is never removed; matches at every depth are
     * removed.
     */
    fun remove(id: Long): JsonNode =
        copy(children = children.filter { it.id != id }.map { it.remove(id) })

    // ---- editing operations (return this for unknown ids or illegal moves) ----

    fun addChild(parentId: Long, child: JsonNode = JsonNode()): JsonNode =
        update(parentId) { it.copy(children = it.children + child) }

    /** Insert [sibling] immediately after the node with [id]. Root is never affected. */
    fun insertAfter(id: Long, sibling: JsonNode = JsonNode()): JsonNode {
        val index = children.indexOfFirst { it.id == id }
        if (index >= 0) {
            // Only the first sibling with the id gets the new node, and deeper levels are not
            // searched once it is found.
            val next = children.toMutableList().apply { add(index + 1, sibling) }
            return copy(children = next)
        }
        return copy(children = children.map { it.insertAfter(id, sibling) })
    }

    /** Deep-copy [id] within the same parent with fresh ids; returns the new tree. */
    fun duplicate(id: Long): JsonNode {
        val source = find(id) ?: return this
        // Fresh ids keep later find and update calls from reaching the source instead of the copy.
        return insertAfter(id, source.withFreshIds())
    }

    /** Move [id] by [delta] among its siblings. No-op when the target is out of range. */
    fun move(id: Long, delta: Int): JsonNode {
        val index = children.indexOfFirst { it.id == id }
        if (index >= 0) {
            val to = index + delta
            if (to !in children.indices) return this
            // Removing first shortens the list, yet to stays valid: moving a by 2 in [a, b, c]
            // gives [b, c], then [b, c, a].
            val next = children.toMutableList().apply { add(to, removeAt(index)) }
            return copy(children = next)
        }
        return copy(children = children.map { it.move(id, delta) })
    }

    /** Change this node's type, clearing the payload appropriate to the new type. */
    fun withType(newType: JsonNodeType): JsonNode {
        // The same type keeps the value untouched rather than clearing it.
        if (newType == type) return this
        val nextChildren = when {
            type.isContainer() && newType.isContainer() -> {
                // Object <-> Array: fill missing object keys with the array index.
                if (newType == JsonNodeType.Object) {
                    // toElement skips blank object keys, so without this fill the converted
                    // entries would vanish; blank rows at positions 0 and 2 become keys "0" and
                    // "2".
                    children.mapIndexed { index, child ->
                        if (child.key.isBlank()) child.copy(key = index.toString()) else child
                    }
                } else {
                    children
                }
            }
            // Flattening to a scalar discards the children.
            type.isContainer() -> emptyList()
            newType.isContainer() -> {
                // Scalar -> container: parse the value when it is already that shape,
                // otherwise start empty.
                val parsed = runCatching { Json.parseToJsonElement(value) }.getOrNull()
                val node = when {
                    newType == JsonNodeType.Object && parsed is JsonObject -> nodeFrom("", parsed)
                    // Here the new container type is Array.
                    newType != JsonNodeType.Object && parsed is JsonArray -> nodeFrom("", parsed)
                    else -> null
                }
                // Only the parsed children are kept; any other text leaves the container empty.
                node?.children ?: emptyList()
            }
            else -> children
        }
        val nextValue = when {
            type.isContainer() && newType.isContainer() -> value
            type.isContainer() -> when (newType) {
                // Disabled rows are included so the text keeps everything the container held.
                JsonNodeType.String -> compactJson.encodeToString(JsonElement.serializer(), toElement(true))
                JsonNodeType.Boolean -> "false"
                else -> ""
            }
            newType.isContainer() -> ""
            // Only the exact trimmed text "true" stays true; "TRUE" or "1" become false.
            newType == JsonNodeType.Boolean -> if (value.trim() == "true") "true" else "false"
            newType == JsonNodeType.Null -> ""
            else -> value
        }
        return copy(type = newType, value = nextValue, children = nextChildren)
    }

    /** Apply [transform] to every key and scalar value beneath (and including)
     * this node. The value of containers is left alone. */
    fun mapStrings(transform: (String) -> String): JsonNode = copy(
        key = transform(key),
        value = if (type.isContainer()) value else transform(value),
        children = children.map { it.mapStrings(transform) },
    )

    // ---- serialization ----

    /** Convert to a [JsonElement].
     *
     * Disabled rows are skipped unless [includeDisabled] is set; even then, a
     * disabled object entry is dropped when an enabled entry has the same key.
     * Object entries with blank keys are always skipped.
     */
    fun toElement(includeDisabled: Boolean): JsonElement = when (type) {
        JsonNodeType.String -> JsonPrimitive(value)
        JsonNodeType.Array -> buildJsonArray {
            for (child in children) {
                if (child.enabled || includeDisabled) add(child.toElement(includeDisabled))
            }
        }
        JsonNodeType.Object -> buildJsonObject {
            // If collecting all children, grab keys of enabled-only entries
            // so we can add disabled ones only if they don't collide with one.
            val enabledKeys = if (includeDisabled) {
                children.filter { it.enabled }.map { it.key }.toSet()
            } else emptySet()

            for (child in children) {
                // A disabled entry that shares its key with an enabled one is dropped, so it
                // cannot replace the enabled value.
                val keep = child.enabled || (includeDisabled && child.key !in enabledKeys)
                if (!keep || child.key.isBlank()) continue
                put(child.key, child.toElement(includeDisabled))
            }
        }
        JsonNodeType.Number -> if (numberInvalid) {
            // Outside the number grammar there is no valid JSON literal to emit;
            // keep the text as a string rather than writing broken JSON.
            JsonPrimitive(value)
        } else {
            // Validity is checked on the trimmed text, so the trimmed text is what gets written.
            JsonUnquotedLiteral(value.trim())
        }
        JsonNodeType.Boolean -> JsonPrimitive(value.trim() == "true")
        JsonNodeType.Null -> JsonNull
    }

    /** Pretty-printed JSON text. Null when the result is an empty object. */
    fun toJsonText(includeDisabled: Boolean): String? {
        val element = toElement(includeDisabled)
        // This is also null when every entry was skipped as disabled or blank-keyed; an empty
        // array still yields text.
        if (element is JsonObject && element.isEmpty()) return null
        return prettyJson.encodeToString(JsonElement.serializer(), element)
    }

    private fun withFreshIds(): JsonNode =
        copy(id = nodeIds.incrementAndGet(), children = children.map { it.withFreshIds() })

    companion object {
        fun emptyRoot(): JsonNode = JsonNode(type = JsonNodeType.Object)
    }
}
