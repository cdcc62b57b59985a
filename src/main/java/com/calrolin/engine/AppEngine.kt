package com.calrolin.engine

import com.calrolin.model.RequestDefinition
import com.calrolin.model.HttpMethod
import com.calrolin.model.OAuth2Config
import com.calrolin.model.WorkspaceState
import com.calrolin.workspace.SpaceDefinition
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Fallback User-Agent header value. */
const val DEFAULT_USER_AGENT = "Synapse"

/**
 * The response panel's execution state for [requestId]:
 *
 *  - Idle when no request is selected.
 *  - [live] when [requestId] is the request currently owning the live state ([owner]).
 *  - Otherwise the more recent of the request's last failure (from [failures]) and
 *    its last run (the first entry of [history]), or Idle when there is neither.
 */
fun responseStateFor(
    requestId: String?,
    live: ExecutionState,
    owner: String?,
    history: List<HistoryEntry>,
    failures: Map<String, FailedRun>,
): ExecutionState {
    if (requestId == null) return ExecutionState.Idle
    // The owner check comes first, so the live state always overrides any stored run or failure.
    if (requestId == owner) return live

    // Show whichever persisted result or failure is most recent for this request.
    val lastRun = history.firstOrNull()
    val failure = failures[requestId]
    // On equal timestamps the failure wins because of >=.
    return if (failure != null && (lastRun == null || failure.timestamp >= lastRun.timestamp)) {
        ExecutionState.Error(failure.message)
    } else if (lastRun != null) {
        ExecutionState.Done(lastRun.response, lastRun.resolved)
    } else {
        ExecutionState.Idle
    }
}

/** A request's display label — its name, or the HTTP method when it's unnamed. */
internal val RequestDefinition.label: String
    get() = name.ifBlank { method.name }

class AppEngine(
    val sync: WorkspaceSyncEngine,
    val notifications: NotificationCenter = NotificationCenter(),
) {

    val scriptRegistry = ScriptRegistry()
    val scriptVariableStore = ScriptVariableStore()
    val userScriptEngine = UserScriptEngine()
    val secretsStore = SecretsStore()

    val templateEngine = TemplateEngine(scriptRegistry, scriptVariableStore, secretsStore)

    val httpExecutor = HttpExecutor()

    /**
     * Limits are taken from the workspace open at construction; switchSpace resets them on every
     * switch.
     */
    val requestCache = RequestCache(
        maxPerRequest = sync.workspaceState.value.config.effectiveRequestHistoryMax,
        maxGlobal = sync.workspaceState.value.config.effectiveGlobalHistoryMax
    )

    val oauth2TokenStore = Oauth2TokenStore()
    /**
     * The token client shares the executor's HTTP client, which shutdown closes.
     */
    val oauth2 = Oauth2Manager(Oauth2TokenClient(httpExecutor.sharedClient), oauth2TokenStore)

    val workspaceState: StateFlow<WorkspaceState> = sync.workspaceState

    val activeSpace: StateFlow<SpaceDefinition> = sync.activeSpace

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _executionState = MutableStateFlow<ExecutionState>(ExecutionState.Idle)
    val executionState: StateFlow<ExecutionState> = _executionState.asStateFlow()

    private val _executionOwner = MutableStateFlow<String?>(null)
    val executionOwner: StateFlow<String?> = _executionOwner.asStateFlow()

    private val _lastFailures = MutableStateFlow<Map<String, FailedRun>>(emptyMap())
    val lastFailures: StateFlow<Map<String, FailedRun>> = _lastFailures.asStateFlow()

    private val _chainProgress = MutableStateFlow<ChainProgress?>(null)
    val chainProgress: StateFlow<ChainProgress?> = _chainProgress.asStateFlow()

    private val _oauth2State = MutableStateFlow<Oauth2UiState>(Oauth2UiState.Idle)
    val oauth2State: StateFlow<Oauth2UiState> = _oauth2State.asStateFlow()

    private var currentRequestJob: Job? = null

    val availableSpaces: List<SpaceDefinition>
        get() = sync.spaces

    init {
        // Seed the secrets for the workspace that is active now; switchSpace
        // below re-seeds them on every switch.
        secretsStore.loadFor(sync.activeSpace.value.directory)
        warmUpScriptEngineIfUsed(sync.activeSpace.value.directory)
    }

    /**
     * Warms the script engine up in the background when the workspace holds
     * any user scripts, so the first run doesn't cold-start it inside a request.
     */
    private fun warmUpScriptEngineIfUsed(spaceDir: File) {
        // Listing the scripts also happens off the caller's thread.
        scope.launch {
            if (userScriptEngine.listScripts(spaceDir).isNotEmpty()) {
                userScriptEngine.warmUp()
            }
        }
    }

    fun resolveUrlPreview(
        request: RequestDefinition,
        selectorValues: Map<String, String>,
        customVars: Map<String, String> = emptyMap()
    ): String {
        val context = createExecutionContext(selectorValues, customVars)
        return templateEngine.resolve(request.url, context)
    }

    /**
     * Everything needed to send [request], resolved against the workspace and
     * selector state: URL, body, query parameters, headers (including auth),
     * multipart parts and digest credentials.
     *
     * @param includeAuth false skips OAuth 1.0 signing and the OAuth 2.0 request.
     */
    fun resolveRequest(
        request: RequestDefinition,
        selectorValues: Map<String, String>,
        customVars: Map<String, String> = emptyMap(),
        includeAuth: Boolean = true
    ): ResolvedRequest {
        // The context is built from the workspace state at call time, so selectors changed since
        // the last call apply.
        val context = createExecutionContext(selectorValues, customVars)
        val resolve: (String) -> String = { templateEngine.resolve(it, context) }

        val resolvedUrl = resolve(request.url)
        val graphql = request.graphql
        // The GraphQL wire body replaces request.body only when both the GraphQL definition exists
        // and isGraphqlBody agrees.
        val resolvedBody = if (graphql != null && isGraphqlBody(request)) {
            graphqlWireBody(graphql, resolve)
        } else {
            request.body?.let(resolve)
        }

        // Auth-supplied query parameters ride alongside the template ones.
        val queryParams = templateEngine.resolveQueryParams(request.queryParams, context) +
            RequestAuth.queryParams(request.auth, resolve)

        // The default User-Agent is added only when no header of that name exists in any letter
        // case, so a manual one always wins.
        val headers = templateEngine.resolveHeaders(request.headers, context).let { resolvedHeaders ->
            if (resolvedHeaders.keys.any { it.equals("User-Agent", ignoreCase = true) }) {
                resolvedHeaders
            } else {
                mapOf("User-Agent" to DEFAULT_USER_AGENT) + resolvedHeaders
            }
        }
        // Auth headers replace any manual header of the same name (matched
        // case-insensitively) when the headers are merged below.
        var authHeaders = RequestAuth.headers(request.auth, resolve)

        // GET and HEAD carry no body, so they get no multipart parts.
        val carriesBody = request.method !in setOf(HttpMethod.GET, HttpMethod.HEAD)
        // GET and HEAD get no parts even when bodyParts are defined.
        val multipartParts = if (!carriesBody) {
            emptyList()
        } else {
            request.bodyParts
                .filter { it.enabled }
                .map { part ->
                    part.copy(
                        name = resolve(part.name),
                        value = resolve(part.value),
                        filePath = part.filePath?.let(resolve),
                        fileName = part.fileName?.let(resolve),
                        contentType = part.contentType?.let(resolve)
                    )
                }
                // Parts whose resolved name is blank are dropped.
                .filter { it.name.isNotBlank() }
        }

        // Stays null unless OAuth 1.0 signing threw.
        var authError: String? = null
        if (includeAuth && request.auth?.type == "oauth1") {
            // The signature covers the form-encoded body parameters, but only
            // when the body will actually be sent form-encoded.
            val effectiveContentType = (headers.filterKeys { key ->
                authHeaders.keys.none { it.equals(key, ignoreCase = true) }
            } + authHeaders)
                .entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
                ?.value.orEmpty()
            // Form parameters enter the signature only when the final Content-Type is
            // form-encoded, the method carries a body and there are no multipart parts, which
            // mirrors what is actually sent.
            val willSendFormBody =
                effectiveContentType.contains("x-www-form-urlencoded", ignoreCase = true) &&
                    carriesBody && multipartParts.isEmpty()
            // A signing failure becomes the request's auth error instead of
            // propagating out of here.
            runCatching {
                // A null or blank body contributes no form parameters.
                val formParams = if (willSendFormBody && !resolvedBody.isNullOrBlank()) {
                    oauth1FormParams(resolvedBody)
                } else {
                    emptyList()
                }
                RequestAuth.oauth1Header(
                    request.auth,
                    resolve,
                    request.method,
                    resolvedUrl,
                    queryParams,
                    formParams
                )
            }.onSuccess { header ->
                if (header != null) authHeaders = authHeaders + ("Authorization" to header)
            }.onFailure { error ->
                val message = error.message.orEmpty()
                // A message that already starts with "OAuth 1.0" is kept as is, so it is not
                // prefixed twice; "bad key" becomes "OAuth 1.0 signing failed: bad key".
                authError = when {
                    message.isBlank() -> "OAuth 1.0 signing failed"
                    message.startsWith("OAuth 1.0") -> message
                    else -> "OAuth 1.0 signing failed: $message"
                }
            }
        }
        // Only the OAuth 2.0 request is built here; its token is obtained in send.
        val oauth2Request = if (includeAuth) RequestAuth.oauth2Request(request.auth, resolve) else null

        // Manual headers overridden by an auth header (case-insensitive) are
        // dropped, then the auth headers are added.
        var resolvedHeaders = headers.filterKeys { key ->
            authHeaders.keys.none { it.equals(key, ignoreCase = true) }
        } + authHeaders

        // A multipart body gets its Content-Type (with the boundary) from the
        // executor, so any resolved Content-Type header is dropped.
        if (multipartParts.isNotEmpty()) {
            // Runs after the auth merge, so a Content-Type supplied by auth is dropped too.
            resolvedHeaders = resolvedHeaders.filterKeys { key ->
                !key.equals("Content-Type", ignoreCase = true)
            }
        }

        // GraphQL always sends JSON; add the content type unless one is set.
        if (isGraphqlBody(request) && resolvedHeaders.keys.none {
                it.equals("Content-Type", ignoreCase = true)
            }
        ) {
            resolvedHeaders = resolvedHeaders + ("Content-Type" to GRAPHQL_CONTENT_TYPE)
        }

        return ResolvedRequest(
            definition = request,
            url = resolvedUrl,
            headers = resolvedHeaders,
            body = resolvedBody,
            queryParams = queryParams,
            authError = authError,
            digestAuth = RequestAuth.digestCredentials(request.auth, resolve),
            multipartParts = multipartParts,
            oauth2 = oauth2Request,
        )
    }

    /** Call when a request is renamed: carry its history and failure across. */
    fun reassignRequestId(oldId: String, newId: String) {
        // Same id: nothing to move.
        if (oldId == newId) return
        requestCache.reassign(oldId, newId)
        _lastFailures.update { failures ->
            failures[oldId]?.let { failures - oldId + (newId to it) } ?: failures
        }
        // A running request that is renamed keeps owning the panel under its new id.
        _executionOwner.update { owner -> if (owner == oldId) newId else owner }
    }

    fun cancelRequest() {
        // A cancelled coroutine leaves the state untouched, so cancelRequest resets owner, state
        // and progress itself.
        currentRequestJob?.cancel()
        currentRequestJob = null
        _executionState.value = ExecutionState.Idle
        _executionOwner.value = null
        _chainProgress.value = null
    }

    fun executeRequest(
        request: RequestDefinition,
        selectorValues: Map<String, String>,
        bodyFile: File? = null,
        customVars: Map<String, String> = emptyMap(),
        dependencies: List<SendSpec> = emptyList()
    ) {
        // Cancelling the previous run is enough to hand the panel over: that coroutine catches its
        // CancellationException without touching any state, so only this launch writes owner,
        // state and progress from here on.
        currentRequestJob?.cancel()
        currentRequestJob = scope.launch {
            _executionOwner.value = request.id
            _executionState.value = ExecutionState.Loading
            _chainProgress.value = null

            try {
                if (dependencies.isNotEmpty() &&
                    !sendDependencies(request, dependencies, selectorValues)
                ) {
                    // The chain has already recorded the failure and set the Error state.
                    return@launch
                }

                val outcome = send(SendSpec(request, bodyFile, customVars), selectorValues)
                // Progress is cleared only once the main request has finished, so the chain stays
                // visible while it runs.
                _chainProgress.value = null
                _executionState.value = when (outcome) {
                    is SendOutcome.Sent -> ExecutionState.Done(outcome.response, outcome.prepared)
                    is SendOutcome.Failed -> ExecutionState.Error(outcome.message)
                }
            } catch (_: CancellationException) {
                // A cancelled run leaves the state to whoever cancelled it.
            }
        }
    }

    /**
     * A request that cannot be sent must not hide behind a notification the
     * user can dismiss: set the in-flight state directly so the refusal shows
     * in the response panel too.
     */
    fun rejectSend(request: RequestDefinition, message: String) {
        // Any run in flight is cancelled first so it cannot overwrite the rejection shown by
        // recordFailure.
        currentRequestJob?.cancel()
        currentRequestJob = null
        _chainProgress.value = null
        _executionOwner.value = request.id
        notifications.error("Cannot send with dependencies", message)
        recordFailure(request.id, message)
    }

    /**
     * Sends a request's dependencies in order, tracking each step in
     * [chainProgress]. Stops at the first failure, records it against
     * [request] and returns false; returns true when all of them succeeded.
     */
    private suspend fun sendDependencies(
        request: RequestDefinition,
        dependencies: List<SendSpec>,
        selectorValues: Map<String, String>
    ): Boolean {
        // One step per dependency followed by the main request, so two dependencies give three
        // steps and the main request sits at index 2, which is dependencies.size.
        _chainProgress.value = ChainProgress(
            (dependencies.map { it.request } + request)
                .map { ChainStep(it.id, it.name, it.method) }
        )

        for ((index, spec) in dependencies.withIndex()) {
            updateChainStep(index) { it.copy(status = ChainStepStatus.Running) }
            val outcome = send(spec, selectorValues)
            // A cancel that lands while a dependency is in flight stops the chain here, before the
            // step is marked or the next dependency starts.
            currentCoroutineContext().ensureActive()

            // A dependency that got a response still counts as failed when its post-request script
            // failed.
            val failure = dependencyFailure(outcome)
            updateChainStep(index) {
                it.copy(
                    status = if (failure == null) ChainStepStatus.Done else ChainStepStatus.Failed,
                    statusCode = (outcome as? SendOutcome.Sent)?.response?.statusCode
                )
            }

            if (failure != null) {
                // A transport error on a dependency gets a toast of its own.
                val transportError = (outcome as? SendOutcome.Sent)?.response?.error
                // Failed outcomes and post-script failures were already notified inside send; a
                // transport error carried on a Sent response was not, so it is notified here.
                if (transportError != null) {
                    notifications.error("Dependency failed", "${spec.request.label}: $transportError")
                }
                // Every step after the failed one, the main request included, becomes Skipped.
                // With three steps and a failure at index 0, steps 1 and 2 are skipped.
                _chainProgress.update { progress ->
                    progress?.copy(
                        steps = progress.steps.mapIndexed { i, step ->
                            if (i > index) step.copy(status = ChainStepStatus.Skipped) else step
                        }
                    )
                }
                // The failure is recorded against the main request, which also puts the execution
                // state into Error, so the panel explains why nothing was sent.
                recordFailure(
                    request.id,
                    "Dependency \"${spec.request.label}\" failed, so this request was not sent.\n$failure"
                )
                return false
            }
        }

        // Marks the main request's step, the last one, as running once every dependency has
        // succeeded.
        updateChainStep(dependencies.size) { it.copy(status = ChainStepStatus.Running) }
        return true
    }

    private fun updateChainStep(index: Int, change: (ChainStep) -> ChainStep) {
        _chainProgress.update { progress ->
            progress?.copy(
                steps = progress.steps.mapIndexed { i, step -> if (i == index) change(step) else step }
            )
        }
    }

    /** Why a dependency's send counts as failed, or null when it succeeded. */
    private fun dependencyFailure(outcome: SendOutcome): String? = when (outcome) {
        is SendOutcome.Failed -> outcome.message
        is SendOutcome.Sent -> outcome.response.error
            ?: "Its post-request script failed.".takeIf { !outcome.postScriptsOk }
    }

    /**
     * The whole send lifecycle: pre-request scripts, resolution (variables,
     * templates, each auth scheme), OAuth 2.0 token acquisition, execution,
     * post-request scripts, history and failure bookkeeping.
     *
     * Only the response state is left to the caller, so a dependency chain
     * can finish before its main request paints.
     */
    private suspend fun send(spec: SendSpec, selectorValues: Map<String, String>): SendOutcome {
        val (request, bodyFile, customVars) = spec
        try {
            // Pre-request scripts run before resolution, so variables they merge into
            // scriptVariableStore are seen by the templates resolved below.
            runPreRequestScripts(request, selectorValues, customVars)?.let { failure ->
                // A blocked send leaves a mark too: the banner belongs on the
                // request it refused, not on whatever was sent last.
                rememberFailure(request.id, failure)
                return SendOutcome.Failed(failure)
            }

            val resolved = resolveRequest(request, selectorValues, customVars)
            resolved.authError?.let { authError ->
                // Surface it through the notifier and remember it against
                // this request.
                notifications.error("Authentication failed", authError)
                rememberFailure(request.id, authError)
                return SendOutcome.Failed(authError)
            }

            // OAuth 2.0 needs a coroutine to obtain its token, so its headers
            // and query parameters are folded in here rather than in
            // resolveRequest.
            val prepared = resolved.oauth2?.let { oauth2Request ->
                val token = oauth2.tokenFor(oauth2Request)
                // As in resolveRequest, token headers replace manual headers of the same name in
                // any letter case; the token's query parameters are appended.
                val authHeaders = oauth2Request.headers(token)
                resolved.copy(
                    headers = resolved.headers.filterKeys { key ->
                        authHeaders.keys.none { it.equals(key, ignoreCase = true) }
                    } + authHeaders,
                    queryParams = resolved.queryParams + oauth2Request.queryParams(token)
                )
            } ?: resolved

            val response = httpExecutor.execute(
                definition = prepared.definition,
                resolvedUrl = prepared.url,
                resolvedHeaders = prepared.headers,
                resolvedBody = prepared.body,
                resolvedQueryParams = prepared.queryParams,
                resolvedBodyFile = bodyFile,
                digestAuth = prepared.digestAuth,
                resolvedMultipartParts = prepared.multipartParts
            )

            // A response that arrives after the user cancelled must not paint
            // the panel or leak scripts/history — abandon the coroutine.
            currentCoroutineContext().ensureActive()

            // Post-request scripts run before the history entry is written; their failure does not
            // stop the entry or clear the run's success.
            val postScriptsOk = runPostRequestScripts(request, prepared, response)

            // Every executed run goes into history together with the request
            // that was actually sent.
            requestCache.add(request.id, HistoryEntry(response, prepared))
            // A run that at least ran clears any earlier failure banner.
            _lastFailures.update { it - request.id }
            return SendOutcome.Sent(response, prepared, postScriptsOk)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other failure is mapped, posted as a notification and
            // remembered as this request's failure.
            val mapped = ErrorMapper.map(error, context = request.label)
            notifications.post(mapped)
            // The error's own message is preferred for the banner; the mapped message is used only
            // when it has none.
            val message = error.message ?: mapped.message
            rememberFailure(request.id, message)
            return SendOutcome.Failed(message)
        }
    }

    /**
     * Remembers why a request's last send did not work, so the panel can keep
     * showing it until that request completes a run.
     */
    private fun rememberFailure(requestId: String, message: String) {
        // Holds one failure per request; a newer failure replaces the older one.
        _lastFailures.update { it + (requestId to FailedRun(message)) }
    }

    /**
     * Remembers the failure and also puts the execution state into Error, so
     * the response panel shows it and a notification is never the only place
     * a failure lives.
     */
    private fun recordFailure(requestId: String, message: String) {
        rememberFailure(requestId, message)
        _executionState.value = ExecutionState.Error(message)
    }

    /**
     * Runs this request's pre-request script lines: the standard lines first,
     * as one batch, then each `RunScript` line in order.
     *
     * Returns the failure message (after notifying it), or null when every
     * script succeeded or there was nothing to run.
     */
    internal fun runPreRequestScripts(
        request: RequestDefinition,
        selectorValues: Map<String, String>,
        customVars: Map<String, String>
    ): String? {
        // Nothing to run when every line is blank.
        if (request.preScriptLines.all { it.isBlank() }) return null
        // Scripts see the request as it stands without OAuth 1.0 signing or an OAuth 2.0 request;
        // the other auth headers are still included.
        val draft = resolveRequest(
            request,
            selectorValues,
            customVars,
            includeAuth = false
        )
        // The standard lines run first as one batch regardless of where they sit. Lines [run a,
        // set x, run b] run the batch [set x], then a, then b.
        val (runLines, scriptLines) = request.preScriptLines.partition {
            ScriptLine.parse(it) is ScriptLine.RunScript
        }
        if (scriptLines.isNotEmpty()) {
            // No response exists yet, so the response inputs keep their defaults.
            val scriptLineFailures = scriptVariableStore.executeScriptLines(
                scriptLines = scriptLines,
                requestHeaders = draft.headers,
                requestBody = draft.body,
                url = draft.url,
                method = request.method.name,
                phase = ScriptPhase.Pre
            )
            if (scriptLineFailures.isNotEmpty()) {
                return failPreScript(
                    request = request,
                    reason = scriptLineFailures.joinToString("\n")
                )
            }
        }

        for (line in runLines) {
            val scriptName = (ScriptLine.parse(line) as ScriptLine.RunScript).scriptName
            // Globals are read again for every script, so each one sees the variables merged by
            // the scripts before it.
            val ctx = UserScriptContext(
                variables = scriptVariableStore.getAll(),
                responseBody = null,
                responseHeaders = emptyMap(),
                requestHeaders = draft.headers,
                requestBody = draft.body,
                url = draft.url,
                method = request.method.name,
                phase = ScriptPhase.Pre
            )
            val result = userScriptEngine.execute(
                sync.activeSpace.value.directory, scriptName, ctx
            )
            when (result) {
                is UserScriptResult.Success -> {
                    scriptVariableStore.merge(result.variables)
                }
                is UserScriptResult.Error -> {
                    return failPreScript(request, result.message, result.details)
                }
            }
        }
        return null
    }

    // Routes a pre-request script failure through the notifier and returns
    // the message, so send() stores the same text for the banner that the
    // toast carried.
    private fun failPreScript(
        request: RequestDefinition,
        reason: String,
        details: String? = null
    ): String {
        val message = "Pre-request script failed:\n$reason"
        notifications.error(
            title = "Pre-request script failed",
            message = "${request.label}: $reason",
            details = details
        )
        return message
    }

    /**
     * Runs this request's post-request script lines against the response: the
     * standard lines first, as one batch, then each `RunScript` line in order.
     *
     * A failure is notified but does not undo the response that already
     * arrived; the return value is false if any script failed.
     */
    private fun runPostRequestScripts(
        request: RequestDefinition,
        prepared: ResolvedRequest,
        response: HttpResponse
    ): Boolean {
        // Unlike the pre-request check, an all-blank list is not skipped here; only an empty one
        // is.
        if (request.postScriptLines.isEmpty()) return true
        val label = request.label
        var allScriptsSucceeded = true

        val (runLines, scriptLines) = request.postScriptLines.partition {
            ScriptLine.parse(it) is ScriptLine.RunScript
        }
        if (scriptLines.isNotEmpty()) {
            val failures = scriptVariableStore.executeScriptLines(
                scriptLines = scriptLines,
                requestHeaders = prepared.headers,
                requestBody = prepared.body,
                responseHeaders = response.headers,
                responseBody = response.body,
                statusCode = response.statusCode,
                statusMessage = response.statusMessage,
                durationMs = response.durationMs,
                url = prepared.url,
                method = prepared.definition.method.name,
                phase = ScriptPhase.Post
            )
            if (failures.isNotEmpty()) {
                allScriptsSucceeded = false
                notifications.error(
                    title = "Post-request script failed",
                    message = "$label: ${failures.joinToString("\n")}"
                )
            }
        }

        for (line in runLines) {
            val scriptName = (ScriptLine.parse(line) as ScriptLine.RunScript).scriptName
            val ctx = UserScriptContext(
                variables = scriptVariableStore.getAll(),
                responseBody = response.body,
                responseHeaders = response.headers,
                requestHeaders = prepared.headers,
                requestBody = prepared.body,
                statusCode = response.statusCode,
                statusMessage = response.statusMessage,
                durationMs = response.durationMs,
                url = prepared.url,
                method = prepared.definition.method.name,
                phase = ScriptPhase.Post
            )
            val result = userScriptEngine.execute(
                sync.activeSpace.value.directory, scriptName, ctx
            )
            when (result) {
                is UserScriptResult.Success -> {
                    scriptVariableStore.merge(result.variables)
                }
                is UserScriptResult.Error -> {
                    // A post script runs after the response arrived, so a
                    // failure is reported but the response stays.
                    allScriptsSucceeded = false
                    notifications.error(
                        title = "Post-request script failed",
                        message = "$label: ${result.message}",
                        details = result.details
                    )
                }
            }
        }
        return allScriptsSucceeded
    }

    private fun createExecutionContext(
        selectorValues: Map<String, String>,
        customVars: Map<String, String>
    ): RequestExecutionContext {
        val state = workspaceState.value
        return RequestExecutionContext(
            selectorValues = selectorValues,
            selectors = state.selectors,
            customVariables = customVars
        )
    }

    /** Switches to the space with [spaceId] and drops every cache that doesn't survive a workspace change. */
    fun switchSpace(spaceId: String) {
        // An unknown id is ignored.
        val space = sync.spaces.firstOrNull { it.id == spaceId } ?: return
        // Selecting the space that is already open keeps history, failures, variables and tokens.
        if (space.directory == sync.workspaceDir) return
        sync.switchWorkspace(space)
        // Read after switchWorkspace, so the history limits come from the new workspace's config.
        val config = workspaceState.value.config
        requestCache.reset(
            maxPerRequest = config.effectiveRequestHistoryMax,
            maxGlobal = config.effectiveGlobalHistoryMax
        )
        // Secrets are per workspace — nothing from the previous space
        // resolves or masks in this one until it is reloaded.
        secretsStore.loadFor(space.directory)
        warmUpScriptEngineIfUsed(space.directory)
        _executionState.value = ExecutionState.Idle
        _executionOwner.value = null
        _chainProgress.value = null
        _lastFailures.value = emptyMap()
        // A script variable is declared inside one workspace's script; it
        // must neither survive a switch nor resolve {{name}} in the next.
        scriptVariableStore.clear()
        // OAuth 2.0 tokens and the panel state belong to the previous
        // workspace.
        oauth2TokenStore.clear()
        _oauth2State.value = Oauth2UiState.Idle
    }

    /**
     * Runs one [Oauth2Action] in the background and reports its progress and
     * result through [oauth2State].
     */
    fun runOauth2Action(
        action: Oauth2Action,
        request: RequestDefinition,
        selectorValues: Map<String, String>,
        customVars: Map<String, String> = emptyMap()
    ) {
        // Resolved synchronously so a request without OAuth 2.0 fails at once, without launching
        // anything.
        val context = createExecutionContext(selectorValues, customVars)
        val resolve: (String) -> String = { templateEngine.resolve(it, context) }
        val oauth2Request = RequestAuth.oauth2Request(request.auth, resolve)
        if (oauth2Request == null) {
            _oauth2State.value = Oauth2UiState.Failed("This request is not using OAuth 2.0.")
            return
        }

        scope.launch {
            _oauth2State.value = Oauth2UiState.Working(
                when (action) {
                    is Oauth2Action.FetchToken -> "Requesting token…"
                    is Oauth2Action.Authorize -> "Opening the authorization page…"
                    is Oauth2Action.ExchangeCode -> "Exchanging code for a token…"
                    is Oauth2Action.ClearToken -> "Clearing the cached token…"
                }
            )

            runCatching {
                when (action) {
                    is Oauth2Action.FetchToken -> {
                        oauth2.fetchToken(oauth2Request)
                        "Token acquired."
                    }
                    is Oauth2Action.Authorize -> {
                        val url = oauth2.authorizationUrl(oauth2Request)
                        // When the page could not be opened, the message tells the user to open
                        // the URL by hand.
                        val opened = withContext(Dispatchers.IO) { openInBrowser(url) }
                        val steps = when {
                            // An implicit grant returns the access token in the redirect, not a
                            // code to exchange.
                            oauth2Request.grantType == OAuth2Config.GRANT_IMPLICIT ->
                                "sign in, then paste the access_token from the redirect URL into ACCESS TOKEN"
                            else -> "sign in, then paste the code from the redirect URL below"
                        }
                        (if (opened) "Opened the authorization page" else "Open this URL in a browser") +
                            " — $steps. URL: $url"
                    }
                    is Oauth2Action.ExchangeCode -> {
                        oauth2.exchangeCode(oauth2Request, action.code)
                        "Token acquired."
                    }
                    is Oauth2Action.ClearToken -> {
                        // Removes only this request's cached token; switchSpace clears every
                        // token.
                        oauth2TokenStore.remove(oauth2Request.cacheKey)
                        "Token cleared."
                    }
                }
            }.onSuccess { message ->
                _oauth2State.value = Oauth2UiState.Ready(message)
            }.onFailure { error ->
                val report = ErrorMapper.map(error, "OAuth 2.0 action failed")
                // Posted as a notification, and the same failure is kept in the panel state below.
                notifications.post(report)
                // The notification is transient; the panel shows the error too.
                _oauth2State.value = Oauth2UiState.Failed(error.message ?: report.message)
            }
        }
    }

    /**
     * Stops the watchers and the running request of the space [spaceId] when it is the open one,
     * so its folder can be deleted; any other id leaves everything running.
     */
    fun shutdownSpaceIfLive(spaceId: String) {
        if (spaceId != activeSpace.value.id) return
        cancelRequest()
        sync.shutdown()
    }

    fun shutdown() {
        sync.shutdown()
        // The scope is cancelled before the executor and the script engine are closed.
        scope.cancel()
        httpExecutor.close()
        userScriptEngine.close()
    }

    /**
     * The result of one send; the caller alone turns it into execution state.
     */
    private sealed interface SendOutcome {
        data class Sent(
            val response: HttpResponse,
            val prepared: ResolvedRequest,
            val postScriptsOk: Boolean
        ) : SendOutcome

        data class Failed(val message: String) : SendOutcome
    }
}
