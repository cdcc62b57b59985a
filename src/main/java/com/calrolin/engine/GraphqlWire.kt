package com.calrolin.engine

import com.calrolin.model.BodyType
import com.calrolin.model.GraphqlBody
import com.calrolin.model.RequestDefinition

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/*
 * Pure helpers for sending an authored [GraphqlBody] as a **JSON** GraphQL envelope
 * (`{"query": …}`), which lets variables travel as a structured object.
 *
 * Variable `{{var}}` interpolation runs over each leaf string in the variables object,
 * preserving the structural shape — `{"id": "{{currentId}}", "n": 5}` becomes
 * `{"id": "abc123", "n": 5}` after resolution. The `query` string and the `operationName`
 * resolve the same way.
 */

/** The single content-type Synapse uses for GraphQL bodies (JSON envelope). */
const val GRAPHQL_CONTENT_TYPE = "application/json; charset=utf-8"

/** `true` when [def] sends a GraphQL envelope on the wire. */
fun isGraphqlBody(def: RequestDefinition): Boolean =
    def.bodyType == BodyType.GRAPHQL && def.graphql != null

/**
 * Build the JSON envelope from [graphql]: `{"query": "...", "variables": {...}, "operationName": "..."}`.
 * `variables` is omitted when null/empty and `operationName` when null or blank after resolution.
 * Each leaf string inside `variables` is `{{var}}`-resolved in place; non-string leaves pass through
 * unchanged.
 *
 * @param resolve variable interpolation. Called with each leaf string (including the top-level
 *   `query` and the `operationName`).
 */
fun graphqlWireBody(graphql: GraphqlBody, resolve: (String) -> String): String {
    // Keys are added in a fixed order (query, then variables, then operationName), so the same
    // input always encodes to the same text.
    val envelope = buildJsonObject {
        // The query is always present, even when it resolves to an empty string.
        put("query", JsonPrimitive(resolve(graphql.query)))
        // An empty variables object is left out rather than sent as `{}`.
        graphql.variables?.takeIf { it.isNotEmpty() }?.let {
            put("variables", resolveStrings(it, resolve))
        }
        // Blankness is checked after resolution, so a name such as `{{op}}` that resolves to blank
        // is dropped rather than sent empty.
        graphql.operationName?.let { name ->
            resolve(name).takeIf { it.isNotBlank() }?.let { resolved ->
                put("operationName", JsonPrimitive(resolved))
            }
        }
    }
    return Json.encodeToString(JsonObject.serializer(), envelope)
}

/**
 * Walk [element] and apply [resolve] to every primitive *string* leaf. Non-string primitives,
 * numbers, and booleans pass through unchanged. Arrays/objects are traversed structurally.
 * Returns a fresh [JsonElement] tree (no mutation of the input).
 */
private fun resolveStrings(element: JsonElement, resolve: (String) -> String): JsonElement = when (element) {
    is JsonObject -> JsonObject(element.mapValues { (_, v) -> resolveStrings(v, resolve) })
    is JsonArray -> JsonArray(element.map { resolveStrings(it, resolve) })
    is JsonPrimitive -> if (element.isString) JsonPrimitive(resolve(element.content)) else element
}
