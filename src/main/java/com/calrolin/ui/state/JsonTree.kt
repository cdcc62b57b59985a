package com.calrolin.ui.state

import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal val nodeIds = AtomicLong()

/** Whether a node of this type holds children. */
fun JsonNodeType.isContainer() = this == JsonNodeType.Object || this == JsonNodeType.Array

/**
 * Parses `body` into a tree. Blank text yields an empty root. Returns `null` when the text is not
 * a JSON object or array.
 */
fun parseJsonTree(body: String): JsonNode? {
    if (body.isBlank()) return JsonNode.emptyRoot()
    // Malformed text and top-level scalars such as 42 both give null.
    return when (val root = runCatching { Json.parseToJsonElement(body) }.getOrNull()) {
        is JsonObject, is JsonArray -> nodeFrom("", root)
        else -> null
    }
}

internal fun nodeFrom(key: String, element: JsonElement): JsonNode = when (element) {
    is JsonObject -> JsonNode(key = key, type = JsonNodeType.Object,
        children = element.map { (k, v) -> nodeFrom(k, v) })
    is JsonArray -> JsonNode(key = key, type = JsonNodeType.Array,
        children = element.map { nodeFrom("", it) })
    is JsonNull -> JsonNode(key = key, type = JsonNodeType.Null)
    is JsonPrimitive -> when {
        element.isString -> JsonNode(key = key, type = JsonNodeType.String, value = element.content)
        // JsonNull is also a JsonPrimitive, so its branch must stay above this one. Any other
        // unquoted value that is not a boolean literal becomes a Number.
        element.content == "true" || element.content == "false" ->
            JsonNode(key = key, type = JsonNodeType.Boolean, value = element.content)
        else -> JsonNode(key = key, type = JsonNodeType.Number, value = element.content)
    }
}

/** The rows the editor should render, honouring which scopes are folded shut. */
fun JsonNode.visibleRows(collapsed: Set<Long>): List<JsonTreeRow> = buildList {
    fun walk(parent: JsonNode, depth: Int, parentSent: Boolean) {
        val inArray = parent.type == JsonNodeType.Array
        // Keys shared by more than one enabled, non-blank sibling; array items have no keys to clash.
        val duplicated = if (inArray) emptySet() else parent.children
            .filter { it.enabled && it.key.isNotBlank() }
            .groupingBy { it.key }
            .eachCount()
            .filterValues { it > 1 }
            .keys
        parent.children.forEachIndexed { index, child ->
            val sent = parentSent && child.enabled
            add(
                JsonTreeRow(
                    child, depth, index, parent.children.size, inArray, sent,
                    duplicateKey = child.enabled && child.key in duplicated,
                ),
            )
            // A collapsed container still gets its own row, but none of its descendants do.
            if (child.type.isContainer() && child.id !in collapsed) walk(child, depth + 1, sent)
        }
    }
    // The root gets no row, and its children render at depth 0.
    walk(this@visibleRows, 0, parentSent = true)
}

/**
 * Follows JSON number syntax, so "-0.5e+3" matches while "01" and "1." do not.
 */
internal val jsonNumberPattern = Regex("""-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?""")

internal val prettyJson = Json { prettyPrint = true }

internal val compactJson = Json
