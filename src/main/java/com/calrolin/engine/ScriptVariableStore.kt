/*
 * Holds named string variables in a state flow and fills them by evaluating script lines against
 * request and response data. executeScriptLines parses each line with ScriptLine.parse and routes
 * save commands through resolveExpression. resolveExpression answers two-part names directly,
 * matches header names, and hands body paths to extractFromJsonBody. Saved values are published in
 * one write after the loop. merge, clear, get and getAll read or replace the same flow value.
 */
package com.calrolin.engine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ScriptVariableStore {
    /**
     * Every update assigns a new map rather than mutating one, so collectors of variables see each
     * change as a fresh value.
     */
    private val _variables = MutableStateFlow<Map<String, String>>(emptyMap())
    val variables: StateFlow<Map<String, String>> = _variables.asStateFlow()

    private data class ScriptSource(
        val requestHeaders: Map<String, String>,
        val requestBody: String?,
        val responseHeaders: Map<String, List<String>>,
        val responseBody: String?,
        val statusCode: Int,
        val statusMessage: String,
        val durationMs: Long,
        val url: String,
        val method: String
    )

    /** Evaluate a script's lines against its own [phase]'s data. Pre-request scripts run before any
     *  response exists, so saving a variable from a `response.` expression is rejected — those lines
     *  are skipped and reported in the returned errors. */
    fun executeScriptLines(
        scriptLines: List<String>,
        requestHeaders: Map<String, String>,
        requestBody: String?,
        responseHeaders: Map<String, List<String>> = emptyMap(),
        responseBody: String? = null,
        statusCode: Int = 0,
        statusMessage: String = "",
        durationMs: Long = 0L,
        url: String = "",
        method: String = "",
        phase: ScriptPhase = ScriptPhase.Post
    ): List<String> {
        // Bundles the call's data so resolveExpression takes a single argument.
        val source = ScriptSource(
            requestHeaders, requestBody,
            responseHeaders, responseBody, statusCode, statusMessage, durationMs, url, method
        )
        val errors = mutableListOf<String>()
        // Saves gather here and reach the store in one assignment after the loop; a later save of
        // the same name overwrites an earlier one.
        val newVars = mutableMapOf<String, String>()

        for (line in scriptLines) {
            when (val command = ScriptLine.parse(line)) {
                is ScriptLine.Invalid -> errors.add(command.message)
                is ScriptLine.SaveVariable -> {
                    // Only the first segment is checked, so both "response.status" and
                    // "response.body.id" are rejected here, while "request." expressions still run
                    // in the pre phase.
                    if (phase == ScriptPhase.Pre && command.expression.substringBefore('.') == "response") {
                        errors.add(
                            "Pre-request script cannot read \"${command.expression}\": there is no " +
                                "response yet — move \"${line.trim()}\" to the post-request script."
                        )
                        continue
                    }
                    val value = resolveExpression(command.expression, source)
                    // An unresolvable expression (unknown name, missing key, unparsable body)
                    // yields null and saves nothing, with no error added.
                    if (value != null) {
                        newVars[command.name] = value
                    }
                }
                ScriptLine.ClearVariables -> {
                    // Drops this run's earlier saves and empties the published map at once; saves
                    // after the clear are still merged onto the empty map at the end.
                    newVars.clear()
                    _variables.value = emptyMap()
                }
                ScriptLine.Skip, is ScriptLine.RunScript -> { /* nothing to evaluate */ }
            }
        }

        if (newVars.isNotEmpty()) {
            _variables.value = _variables.value + newVars
        }
        return errors
    }

    private fun resolveExpression(expression: String, src: ScriptSource): String? {
        // Splits on every dot, so "response.body.data.0.id" gives prefix response, type body and
        // path [data, 0, id].
        val parts = expression.split(".")
        if (parts.size < 2) return null

        val prefix = parts[0]
        val type = parts[1]
        val path = parts.drop(2)

        // Handle simple case: just response.status, response.duration, etc.
        if (parts.size == 2) {
            // Only these five names resolve with two parts; "response.body" or "request.headers"
            // alone return null rather than a whole body or header set.
            return when ("$prefix.$type") {
                "response.status" -> src.statusCode.toString()
                "response.statusText" -> src.statusMessage
                "response.duration" -> src.durationMs.toString()
                "request.url" -> src.url
                "request.method" -> src.method
                else -> null
            }
        }

        return when {
            prefix == "response" && type == "body" -> extractFromJsonBody(src.responseBody, path)
            prefix == "response" && type == "headers" -> {
                // Dotted header names are rejoined, so "response.headers.X.Trace" looks up
                // "X.Trace"; matching ignores case and only the first value of a repeated header
                // is used.
                val headerName = path.joinToString(".")
                src.responseHeaders.entries
                    .find { it.key.equals(headerName, ignoreCase = true) }
                    ?.value
                    ?.firstOrNull()
            }
            prefix == "request" && type == "body" -> extractFromJsonBody(src.requestBody, path)
            prefix == "request" && type == "headers" -> {
                val headerName = path.joinToString(".")
                src.requestHeaders.entries
                    .find { it.key.equals(headerName, ignoreCase = true) }
                    ?.value
            }
            else -> null
        }
    }

    private fun extractFromJsonBody(body: String?, path: List<String>): String? {
        if (body == null || body.isBlank()) return null
        return try {
            val json = Json.parseToJsonElement(body)
            var current: JsonElement = json
            for (key in path) {
                current = when (current) {
                    is JsonObject -> current[key] ?: return null
                    is JsonArray -> {
                        // Array steps need a numeric key; a non-number or out-of-range index ends
                        // the lookup with null.
                        val idx = key.toIntOrNull() ?: return null
                        current.getOrNull(idx) ?: return null
                    }
                    else -> return null
                }
            }
            // A primitive gives its unquoted content, so "abc" becomes abc and 5 becomes 5;
            // objects and arrays come back as JSON text.
            when (current) {
                is JsonPrimitive -> current.content
                else -> current.toString()
            }
        } catch (e: Exception) {
            // Malformed JSON resolves to null, just like a missing path.
            null
        }
    }

    fun get(name: String): String? = _variables.value[name]

    fun getAll(): Map<String, String> = _variables.value

    /**
     * Incoming values win over existing variables of the same name.
     */
    fun merge(vars: Map<String, String>) {
        if (vars.isNotEmpty()) {
            _variables.value = _variables.value + vars
        }
    }

    fun clear() {
        _variables.value = emptyMap()
    }
}
