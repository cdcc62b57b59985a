/*
 * Models a saved HTTP request as a serializable data class, plus helpers that clean and remap
 * lists of request ids. Dependencies live inside settings: the getter falls back to an empty list,
 * and withDependencies writes them back.
 */
package com.calrolin.model

import kotlinx.serialization.Serializable

/**
 * Trims each id, drops blanks and keeps the first of any duplicates, e.g. [" a", "a", " "] gives
 * ["a"].
 */
fun List<String>.normalizedIds(): List<String> = map { it.trim() }
    .filter { it.isNotEmpty() }
    .distinct()

// Ids present in changes are replaced by their mapped value; a null mapping drops the id.
fun List<String>.retargeted(changes: Map<String, String?>): List<String> = mapNotNull { id ->
    if (changes.containsKey(id)) changes[id] else id
}.distinct()

/**
 * A reusable HTTP request definition.
 */
@Serializable
data class RequestDefinition(
    val id: String,
    val name: String,
    val description: String? = null,
    val method: HttpMethod,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val queryParams: Map<String, String> = emptyMap(),
    val pathParams: Map<String, String> = emptyMap(),
    val body: String? = null,
    @Serializable(with = BodyTypeSerializer::class)
    val bodyType: BodyType = BodyType.NONE,
    val bodyFilePath: String? = null,
    val bodyParts: List<MultipartPart> = emptyList(),
    val graphql: GraphqlBody? = null,
    val auth: AuthConfig? = null,
    val settings: RequestSettings? = null,
    val preScriptLines: List<String> = emptyList(),
    val postScriptLines: List<String> = emptyList(),
) {
    /**
     * Convenience accessor for dependencies (stored in settings).
     */
    val dependencies: List<String>
        get() = settings?.dependencies ?: emptyList()

    fun withDependencies(ids: List<String>): RequestDefinition {
        val current = settings ?: RequestSettings.DEFAULT
        val updated = current.copy(dependencies = ids)
        // Storing null when the result equals DEFAULT makes default-only settings match having
        // none, e.g. clearing all dependencies from default settings yields settings = null.
        return copy(settings = if (updated != RequestSettings.DEFAULT) updated else null)
    }
}
