package com.calrolin.ui.state

import com.calrolin.engine.graphqlWireBody
import com.calrolin.model.AuthConfig
import com.calrolin.model.BodyType
import com.calrolin.model.GraphqlBody
import com.calrolin.model.HttpMethod
import com.calrolin.model.MultipartPart
import com.calrolin.model.OAuth1Config
import com.calrolin.model.OAuth2Config
import com.calrolin.model.RequestDefinition
import com.calrolin.model.RequestSettings
import com.calrolin.model.mapStrings
import com.calrolin.model.normalizedIds

import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The editor's working copy of a request.
 *
 * Holds every field as plain strings/flags so the UI can bind directly to it,
 * then resolves back to a persistence-ready [RequestDefinition] via [applyTo].
 */
data class RequestDraft(
    val name: String = "",
    val description: String = "",
    val method: HttpMethod = HttpMethod.GET,
    val url: String = "",
    val body: String = "",
    val bodyMode: BodyMode = BodyMode.Raw,
    val bodyTree: JsonNode = JsonNode.emptyRoot(),
    val bodyFile: File? = null,
    val bodyParts: List<MultipartPart> = emptyList(),
    /** Working copy of the GraphQL query document (GraphQL body mode). */
    val graphqlQuery: String = "",
    /** The GraphQL variables object as the user-facing editable text (JSON). */
    val graphqlVariables: String = "",
    /**
     * The structured object backing [graphqlVariables]. It is replaced only by a valid parse of
     * the text, and cleared when the text is blank.
     */
    val graphqlVariablesObject: JsonObject? = null,
    val graphqlOperationName: String = "",
    val headerFields: List<EditableKeyValue> = emptyList(),
    val queryFields: List<EditableKeyValue> = emptyList(),
    val pathParamFields: List<EditableKeyValue> = emptyList(),
    val preScriptLines: List<String> = emptyList(),
    val postScriptLines: List<String> = emptyList(),
    val authType: AuthType = AuthType.None,
    /** Bearer token holder. */
    val authToken: String = "",
    /** HTTP Basic Auth holder. */
    val authUsername: String = "",
    val authPassword: String = "",
    /** API Key name + value, placed per [authKeyInQuery], which OAuth 2 also uses. */
    val authKeyName: String = "",
    val authKeyValue: String = "",
    val authKeyInQuery: Boolean = false,
    /** OAuth 1.0 form fields, used with [AuthType.OAuth1]. */
    val oauth1: OAuth1Config = OAuth1Config(),
    /** OAuth 2.0 form fields, used with [AuthType.OAuth2]. */
    val oauth2: OAuth2Config = OAuth2Config(),
    /** HTTP version to request. */
    val httpVersion: HttpVersion = HttpVersion.Http2,
    /** Request-editor follow-redirects toggle. */
    val followRedirects: Boolean = false,
    /** Request-editor cookie toggle. */
    val cookiesEnabled: Boolean = false,
    /** Request timeout in milliseconds; `null` uses the default. */
    val timeoutMs: Int? = null,
    /** The ids of other requests this one depends on. */
    val dependencies: List<String> = emptyList(),
) {
    /**
     * Only the active type's fields are written, so switching type drops the other types' values
     * on persist. None yields no auth at all.
     */
    fun resolvedAuth(): AuthConfig? =
        when (authType) {
            AuthType.None -> null
            AuthType.Bearer -> AuthConfig(type = "bearer", token = authToken)
            AuthType.Basic -> AuthConfig(type = "basic", username = authUsername, password = authPassword)
            AuthType.ApiKey ->
                AuthConfig(
                    type = "apikey",
                    key = authKeyName,
                    value = authKeyValue,
                    addTo = if (authKeyInQuery) "query" else "header",
                )
            // Digest reuses the Basic username and password fields, so switching between them
            // keeps the credentials.
            AuthType.Digest -> AuthConfig(type = "digest", username = authUsername, password = authPassword)
            AuthType.OAuth1 -> AuthConfig(type = "oauth1", oauth1 = oauth1)
            // OAuth 2 shares the API-key placement flag for `addTo`.
            AuthType.OAuth2 ->
                AuthConfig(
                    type = "oauth2",
                    addTo = if (authKeyInQuery) "query" else "header",
                    oauth2 = oauth2,
                )
        }

    /** Null when the settings equal the defaults. */
    fun resolvedSettings(): RequestSettings? {
        val settings =
            RequestSettings(
                httpVersion =
                    when (httpVersion) {
                        // `from` lowercases before matching, so any casing of `http/1.1` maps back
                        // to Http11. Every other value becomes Http2.
                        HttpVersion.Http11 -> RequestSettings.HTTP_1_1
                        HttpVersion.Http2 -> RequestSettings.HTTP_2
                    },
                followRedirects = followRedirects,
                cookiesEnabled = cookiesEnabled,
                timeoutMs = RequestSettings.clampTimeoutMs(timeoutMs),
                dependencies = dependencies.normalizedIds(),
            )
        // Settings equal to the defaults persist as null, so an untouched request carries no
        // settings block.
        return settings.takeIf { it != RequestSettings.DEFAULT }
    }

    /** The body string the active mode resolves to, or null when there is none. */
    fun resolvedBody(): String? =
        when (bodyMode) {
            // Raw only when non-blank, so an empty editor clears the body.
            BodyMode.Raw -> body.ifBlank { null }
            // Disabled rows are not sent.
            BodyMode.Table -> bodyTree.toJsonText(includeDisabled = false)
            // Multipart carries no string body; the parts are supplied through
            // `resolvedBodyParts`.
            BodyMode.Multipart -> null
            // Binary carries no string body; the file is supplied through `resolvedBodyFile`.
            BodyMode.Binary -> null
            // The result is null when the GraphQL document is empty.
            BodyMode.GraphQL -> resolvedGraphql()?.let { graphqlWireBody(it) { s -> s } }
        }

    /** The GraphQL document the editor holds, whatever the active body mode; null when empty. */
    fun graphqlContent(): GraphqlBody? {
        // A blank operation name becomes null rather than an empty name.
        val graphql = GraphqlBody(graphqlQuery, graphqlVariablesObject, graphqlOperationName.ifBlank { null })
        return graphql.takeIf { !it.isEmpty }
    }

    /** [graphqlContent], but only while the tab is actually editing GraphQL. */
    fun resolvedGraphql(): GraphqlBody? = graphqlContent().takeIf { bodyMode == BodyMode.GraphQL }

    /** Whether non-blank variables text fails to parse as a JSON object. */
    val graphqlVariablesInvalid: Boolean
        get() = graphqlVariables.isNotBlank() && parseJsonObject(graphqlVariables) == null

    /**
     * The draft with the variables text replaced. The structured object follows only a valid
     * parse; blank text clears it.
     */
    fun withGraphqlVariables(text: String): RequestDraft {
        val parsed =
            when {
                text.isBlank() -> null
                else -> parseJsonObject(text) ?: graphqlVariablesObject
            }
        return copy(graphqlVariables = text, graphqlVariablesObject = parsed)
    }

    /** Whether Table (form) mode can edit the current body. */
    val bodyTableAvailable: Boolean get() = bodyMode == BodyMode.Table || parseJsonTree(body) != null

    /**
     * A copy with [transform] applied to every editable string except the name; the binary body
     * file and the non-string settings are left as they are.
     */
    internal fun mapStrings(transform: (String) -> String): RequestDraft =
        copy(
            description = transform(description),
            url = transform(url),
            body = transform(body),
            bodyTree = bodyTree.mapStrings(transform),
            bodyParts = bodyParts.map { part -> MultipartPart.serializer().mapStrings(part, transform) },
            graphqlQuery = transform(graphqlQuery),
            graphqlVariables = transform(graphqlVariables),
            graphqlVariablesObject = graphqlVariablesObject?.mapStrings(transform) as JsonObject?,
            graphqlOperationName = transform(graphqlOperationName),
            headerFields = headerFields.mapValues(transform),
            queryFields = queryFields.mapValues(transform),
            pathParamFields = pathParamFields.mapValues(transform),
            preScriptLines = preScriptLines.map(transform),
            postScriptLines = postScriptLines.map(transform),
            authToken = transform(authToken),
            authUsername = transform(authUsername),
            authPassword = transform(authPassword),
            authKeyName = transform(authKeyName),
            authKeyValue = transform(authKeyValue),
            oauth1 = OAuth1Config.serializer().mapStrings(oauth1, transform),
            oauth2 = OAuth2Config.serializer().mapStrings(oauth2, transform),
        )

    /**
     * Only values are transformed; keys are left as they are.
     */
    private fun List<EditableKeyValue>.mapValues(transform: (String) -> String): List<EditableKeyValue> =
        map { it.copy(value = transform(it.value)) }

    /** The file component of the body — meaningful only in [BodyMode.Binary]. */
    fun resolvedBodyFile(): File? = if (bodyMode == BodyMode.Binary) bodyFile else null

    /**
     * The parts to send — meaningful only in [BodyMode.Multipart], and limited to enabled,
     * complete rows.
     */
    fun resolvedBodyParts(): List<MultipartPart> =
        if (bodyMode != BodyMode.Multipart) {
            // Rows are kept in the draft but sent only in Multipart mode.
            emptyList()
        } else {
            // Disabled or incomplete rows are never sent, even though they persist.
            bodyParts.filter { it.enabled && it.isComplete }
        }

    /**
     * A draft switched to [newMode]. Leaving Table mode serializes the visual tree into the text
     * `body`; entering Table mode parses the text into the editable tree, and a body that is not
     * JSON leaves the tree as it was. Entering GraphQL with no GraphQL content seeds the fields
     * from a body that already is a GraphQL envelope.
     */
    fun withBodyMode(newMode: BodyMode): RequestDraft {
        if (newMode == bodyMode) return this
        var next = this
        // Flush the visual tree to text before crossing the Table boundary.
        if (bodyMode == BodyMode.Table && (bodyTree.children.isNotEmpty() || parseJsonTree(body) != null)) {
            // An empty string stands in when the tree yields no text, so `body` never becomes
            // null.
            next = next.copy(body = bodyTree.toJsonText(includeDisabled = false) ?: "")
        }
        // Import the text into an editable tree when entering Table.
        if (newMode == BodyMode.Table) {
            // This reads `next.body`, the text just flushed, not the original field. When the text
            // is not JSON, the previous tree is kept as it was.
            parseJsonTree(next.body)?.let { next = next.copy(bodyTree = it) }
        }
        // Seed the GraphQL fields from a `{ "query": …, "variables": … }` body.
        if (newMode == BodyMode.GraphQL && next.graphqlContent() == null) {
            next = next.seededGraphql()
        }
        // The mode is set last, so every step above still sees the old `bodyMode`.
        return next.copy(bodyMode = newMode)
    }

    /**
     * [body] read as a GraphQL wire envelope, or this draft unchanged when it is not one: a
     * `query` string and an optional `variables` object; `operationName` carries along.
     */
    private fun seededGraphql(): RequestDraft {
        // A body that is not a JSON object leaves the draft unchanged.
        val envelope = parseJsonObject(body) ?: return this
        // `query` must be a JSON string. A number, `null` or nested object leaves the draft
        // untouched, because `JsonNull` is a primitive whose `isString` is false.
        val query = (envelope["query"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return this
        val variables = envelope["variables"] as? JsonObject
        return copy(
            graphqlQuery = query,
            graphqlVariables = variables?.let { prettyPrintedJson.encodeToString(JsonObject.serializer(), it) } ?: "",
            graphqlVariablesObject = variables,
            graphqlOperationName = (envelope["operationName"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "",
        )
    }

    /**
     * The draft with [newUrl] and its `:path-variable` rows reconciled — one per path variable the
     * URL names, carrying its typed value across edits. A row is dropped once its name leaves the
     * URL and its value is blank; a row holding a value is kept.
     */
    fun withUrl(newUrl: String): RequestDraft {
        val referenced = extractPathParamNames(newUrl).toSet()
        // Kept rows stay in their existing order. For example, with URL `/users/:id/:postId` and
        // rows `id=7`, `old=""`, `note=x`, the result is `id=7`, `note=x`, then a new `postId=""`.
        val retained = pathParamFields.filter { it.key in referenced || it.value.isNotBlank() }
        val present = retained.map { it.key }.toSet()
        // New rows follow the URL's order and start with a blank value.
        val added = referenced.filterNot { it in present }.map { EditableKeyValue(it, "") }
        return copy(url = newUrl, pathParamFields = retained + added)
    }

    /** Enabled header rows as a map. */
    fun resolvedHeaders(): Map<String, String> = headerFields.toEnabledMap()

    /** Enabled query-param rows as a map. */
    fun resolvedQueryParams(): Map<String, String> = queryFields.toEnabledMap()

    /** Enabled path-variable rows as the name → value map used for interpolation. */
    fun resolvedCustomVariables(): Map<String, String> = pathParamFields.toEnabledMap()

    /** The request with this draft's editable fields written in; its id is kept. */
    fun applyTo(request: RequestDefinition): RequestDefinition {
        val persistedBody =
            when (bodyMode) {
                // A blank raw body persists as null.
                BodyMode.Raw -> resolvedBody()
                // Table persists the tree as pretty-printed JSON.
                BodyMode.Table -> bodyTree.toJsonText(includeDisabled = false)
                // The other modes keep the raw text, or null when it is blank.
                BodyMode.Multipart, BodyMode.Binary, BodyMode.GraphQL -> body.ifBlank { null }
            }
        // A blank name keeps the request's current name instead of clearing it.
        return request.copy(
            name = name.ifBlank { request.name },
            // A blank description clears rather than persisting whitespace.
            description = description.ifBlank { null },
            method = method,
            url = url,
            headers = headerFields.toPersistedMap(),
            queryParams = queryFields.toPersistedMap(),
            pathParams = pathParamFields.toPersistedMap(),
            body = persistedBody,
            bodyType = bodyTypeFor(bodyMode, persistedBody),
            // Persist the binary-mode payload; null clears it in every other mode.
            bodyFilePath = resolvedBodyFile()?.absolutePath,
            // Blank rows are dropped; a disabled part is stored disabled.
            bodyParts = bodyParts.filterNot { it.isBlankRow },
            // The GraphQL document is kept whatever the active mode; null when empty.
            graphql = graphqlContent(),
            auth = resolvedAuth(),
            settings = resolvedSettings(),
            preScriptLines = preScriptLines,
            postScriptLines = postScriptLines,
        )
    }

    companion object {
        /**
         * All fields take their declared defaults, with GET, Raw mode, no auth and HTTP/2.
         */
        fun empty(): RequestDraft = RequestDraft()

        /** Seed a draft from a persisted request. */
        fun from(request: RequestDefinition): RequestDraft {
            // Parse once: the result helps pick the mode and seeds the tree.
            val persistedBody = request.body ?: ""
            // A null body is treated as empty text, which fails to parse, so the tree falls back
            // to an empty root.
            val bodyTree = parseJsonTree(persistedBody)
            return RequestDraft(
                name = request.name,
                description = request.description.orEmpty(),
                method = request.method,
                url = request.url,
                body = persistedBody,
                // Table needs both the TABLE tag and a body that parses as JSON.
                bodyMode =
                    when {
                        // The checks run in priority order. Multipart wins outright; GraphQL also
                        // needs a stored document; any file path means Binary, whatever the tag.
                        // Table additionally needs the body to parse.
                        request.bodyType == BodyType.MULTIPART -> BodyMode.Multipart
                        request.bodyType == BodyType.GRAPHQL && request.graphql != null -> BodyMode.GraphQL
                        // A file path outranks a TABLE or raw tag.
                        request.bodyFilePath != null -> BodyMode.Binary
                        request.bodyType == BodyType.TABLE && bodyTree != null -> BodyMode.Table
                        else -> BodyMode.Raw
                    },
                bodyTree = bodyTree ?: JsonNode.emptyRoot(),
                bodyFile = request.bodyFilePath?.let(::File),
                bodyParts = request.bodyParts,
                graphqlQuery = request.graphql?.query ?: "",
                graphqlVariables =
                    request.graphql?.variables?.let {
                        // The stored object is shown pretty-printed. Its structured form is
                        // carried alongside, so it is not re-parsed from this text.
                        prettyPrintedJson.encodeToString(JsonObject.serializer(), it)
                    } ?: "",
                graphqlVariablesObject = request.graphql?.variables,
                graphqlOperationName = request.graphql?.operationName ?: "",
                headerFields = request.headers.map { EditableKeyValue(it.key, it.value) },
                queryFields = request.queryParams.map { EditableKeyValue(it.key, it.value) },
                pathParamFields =
                    // The URL's path-variable names first, then any other persisted names, each
                    // once; values come from the persisted map.
                    (
                        (extractPathParamNames(request.url) + request.pathParams.keys)
                            .distinct()
                            .map { EditableKeyValue(it, request.pathParams[it] ?: "") }
                    ),
                preScriptLines = request.preScriptLines,
                postScriptLines = request.postScriptLines,
                authType =
                    when (request.auth?.type) {
                        "bearer" -> AuthType.Bearer
                        "basic" -> AuthType.Basic
                        "apikey" -> AuthType.ApiKey
                        "digest" -> AuthType.Digest
                        "oauth1" -> AuthType.OAuth1
                        "oauth2" -> AuthType.OAuth2
                        else -> AuthType.None
                    },
                authToken = request.auth?.token.orEmpty(),
                authUsername = request.auth?.username.orEmpty(),
                authPassword = request.auth?.password.orEmpty(),
                authKeyName = request.auth?.key.orEmpty(),
                authKeyValue = request.auth?.value.orEmpty(),
                authKeyInQuery = request.auth?.addTo == "query",
                oauth1 = request.auth?.oauth1 ?: OAuth1Config(),
                oauth2 = request.auth?.oauth2 ?: OAuth2Config(),
                // Missing settings fall back to HTTP/2 with redirects and cookies off.
                httpVersion =
                    when (request.settings?.httpVersion?.lowercase()) {
                        RequestSettings.HTTP_1_1 -> HttpVersion.Http11
                        else -> HttpVersion.Http2
                    },
                followRedirects = request.settings?.followRedirects ?: false,
                cookiesEnabled = request.settings?.cookiesEnabled ?: false,
                timeoutMs = RequestSettings.clampTimeoutMs(request.settings?.timeoutMs),
                dependencies = request.dependencies,
            )
        }
    }
}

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
