/*
 * Holds a GraphQL request's three fields, with defaults that let JSON lacking any of them still
 * decode.
 */
package com.calrolin.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The three fields of a GraphQL operation. */
@Serializable
data class GraphqlBody(
    val query: String = "",
    val variables: JsonObject? = null,
    val operationName: String? = null,
) {
    /**
     * Whitespace-only strings and an empty variables object count as having no content.
     */
    val isEmpty: Boolean
        get() = query.isBlank() && (variables == null || variables.isEmpty()) &&
            (operationName == null || operationName.isBlank())
}
