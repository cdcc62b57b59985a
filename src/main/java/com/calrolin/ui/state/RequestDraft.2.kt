package com.calrolin.ui.state

import com.calrolin.model.BodyType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The name excludes braces, so a match ends at the first `}}` and adjacent placeholders stay
 * apart: `/u/{{var.id}}/{{var.v}}` yields `id` and `v`.
 */
private val pathVariablePattern = Regex("\\{\\{var\\.([^{}]+)}}")

internal val prettyPrintedJson = Json { prettyPrint = true }

/** Names of the `{{var.name}}` placeholders in [url], trimmed, in order of first appearance. */
fun extractPathParamNames(url: String): List<String> =
    pathVariablePattern.findAll(url).map { it.groupValues[1].trim() }.distinct().toList()

/** Enabled entries with a non-blank key, as a key-to-value map. */
internal fun List<EditableKeyValue>.toEnabledMap(): Map<String, String> =
    filter { it.enabled && it.key.isNotBlank() }.associate { it.key to it.value }

/** All entries with a non-blank key, enabled or not, as a key-to-value map. */
internal fun List<EditableKeyValue>.toPersistedMap(): Map<String, String> =
    filter { it.key.isNotBlank() }.associate { it.key to it.value }

/**
 * Maps the body mode and its persisted body text onto the on-disk [BodyType]. Outside the
 * multipart, GraphQL and table modes, a blank body means no body and anything else is raw.
 */
internal fun bodyTypeFor(mode: BodyMode, persistedBody: String?): BodyType = when {
    // Mode checks come before the blank-body check, so these modes keep their type even when the
    // persisted body is null or blank.
    mode == BodyMode.Multipart -> BodyType.MULTIPART
    mode == BodyMode.GraphQL -> BodyType.GRAPHQL
    mode == BodyMode.Table -> BodyType.TABLE
    persistedBody.isNullOrBlank() -> BodyType.NONE
    else -> BodyType.RAW
}

/** Decodes [text] as a JSON object, or `null` if it isn't one. */
internal fun parseJsonObject(text: String): JsonObject? =
    runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
