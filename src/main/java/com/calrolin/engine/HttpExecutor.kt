package com.calrolin.engine

import com.calrolin.model.HttpMethod
import com.calrolin.model.MultipartPart

import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol

import okio.Buffer
import okio.BufferedSource
import com.calrolin.model.RequestDefinition
import com.calrolin.model.RequestSettings
import java.io.IOException
import java.io.InterruptedIOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Placeholder `Content-Type` for a multipart body; the real boundary is not known ahead of the send. */
const val MULTIPART_BOUNDARY_PLACEHOLDER = "multipart/form-data; boundary=…"

/**
 * Read up to [limit] bytes from [source]. Reading into a [Buffer] bounded at `limit + 1` means at
 * most ONE byte over the cap is ever materialised; `BufferedSource.read(...)` returns -1 at
 * exhaustion so a shorter body stops early. More than `limit` bytes read ⇒ truncated (the surplus
 * byte is dropped by `readByteArray(limit)`); otherwise the whole body is kept.
 */
fun readBounded(source: BufferedSource, limit: Long): BoundedBody {
    val buf = Buffer()
    var total = 0L
    // The loop ends once more than limit bytes are held. With limit 10 and a 25-byte body, at most
    // 11 bytes are read. A body of exactly 10 bytes reads 10, then one more read returns -1.
    while (total <= limit) {
        // Inside the loop total is at most limit, so this always asks for at least one byte.
        val read = source.read(buf, limit + 1L - total)
        if (read == -1L) break
        total += read
    }
    // The surplus byte is dropped here. With limit 0, any byte at all marks the body truncated and
    // yields an empty array.
    return if (total > limit) BoundedBody(buf.readByteArray(limit), true) else BoundedBody(buf.readByteArray(), false)
}

/**
 * If [body] parses as a single JSON object return its fields as ordered `String` pairs (primitive
 * values by content, other values as their JSON text), else `null`.
 */
fun jsonObjectFormFields(body: String): List<Pair<String, String>>? {
    // Malformed JSON and non-object roots such as arrays or numbers both give null.
    val obj = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
    // A JSON null is a primitive, so it becomes the text `null`.
    return obj.entries.map { (k, v) -> k to (if (v is JsonPrimitive) v.content else v.toString()) }
}

/**
 * The authored `Content-Type`, or `null` if none. An explicit header wins (any case); absent that,
 * a binary body defaults to `application/octet-stream`, and a GraphQL body (`graphql = true`)
 * defaults to `application/json; charset=utf-8`.
 */
fun declaredContentType(headers: Map<String, String>, bodyFile: File?, graphql: Boolean = false): String? =
    headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
        // No explicit header: a binary body defaults to octet-stream, a GraphQL body to JSON,
        // a text body gets no default here.
        ?: when { bodyFile != null -> "application/octet-stream"; graphql -> GRAPHQL_CONTENT_TYPE; else -> null }

/** A `Content-Type` declaring form-encoded text (case-insensitive substring). */
fun isFormEncoded(contentType: String?): Boolean =
    contentType?.contains("x-www-form-urlencoded", ignoreCase = true) == true

/**
 * A multipart body is sent when at least one part has a non-blank name and the method is neither
 * GET nor HEAD.
 */
fun isMultipartSend(method: HttpMethod, multipartParts: List<MultipartPart>): Boolean =
    multipartParts.any { it.name.isNotBlank() } && method != HttpMethod.GET && method != HttpMethod.HEAD

/**
 * Whether a request carries a body, given the resolved body text. A multipart send or a body file
 * always does. GET/HEAD/DELETE send one only when the body is non-blank; any other method always
 * sends its body, even when empty or whitespace-only.
 */
fun sendsBody(method: HttpMethod, body: String?, bodyFile: File? = null, multipartParts: List<MultipartPart> = emptyList()): Boolean {
    // This is checked first, so multipart wins even for DELETE with a blank body. GET and HEAD
    // never qualify.
    if (isMultipartSend(method, multipartParts)) return true
    // A body file always sends.
    if (bodyFile != null) return true
    return when (method) {
        HttpMethod.GET, HttpMethod.HEAD, HttpMethod.DELETE -> !body.isNullOrBlank()
        else -> true
    }
}

/**
 * The `Content-Type` value that goes with the request's body. Returns null when no body is sent
 * (see [sendsBody]) or when no content-type applies.
 *
 * A multipart send yields [MULTIPART_BOUNDARY_PLACEHOLDER]; a binary body yields the declared value
 * as is; a form-encoded type is normalized to `application/x-www-form-urlencoded`; any other
 * declared type gets `; charset=utf-8` unless it already names a charset.
 */
fun effectiveContentType(
    method: HttpMethod,
    headers: Map<String, String>,
    body: String?,
    bodyFile: File? = null,
    multipartParts: List<MultipartPart> = emptyList(),
    graphql: Boolean = false,
): String? {
    if (!sendsBody(method, body, bodyFile, multipartParts)) return null
    // An authored Content-Type is ignored here, because the boundary is only chosen at send time.
    if (isMultipartSend(method, multipartParts)) return MULTIPART_BOUNDARY_PLACEHOLDER
    val headerType = declaredContentType(headers, bodyFile, graphql = graphql)
    // Binary bodies keep the declared value, with no charset added.
    if (bodyFile != null) return headerType
    // Any authored parameters, such as a charset, are dropped.
    if (isFormEncoded(headerType)) return "application/x-www-form-urlencoded"
    val effective = headerType ?: return null
    return withUtf8Charset(effective)
}

/** Default text charset: keep an authored charset directive, else add `; charset=utf-8`. */
private fun withUtf8Charset(contentType: String): String {
    // An unparseable value is returned unchanged. `application/json` becomes `application/json;
    // charset=utf-8`, while `text/plain; charset=iso-8859-1` is kept as is.
    val media = contentType.toMediaTypeOrNull() ?: return contentType
    return if (media.charset() != null) contentType else "$contentType; charset=utf-8"
}

/**
 * Per-request HTTP-version selection: `"http/1.1"` (any case) pins the send to HTTP/1.1; any other
 * value (blank, absent, `"http/2"`, or an unrecognized token) returns null, meaning the client's
 * default protocols are used.
 */
fun protocolsFor(httpVersion: String?): List<Protocol>? = when (httpVersion?.lowercase()) {
    RequestSettings.HTTP_1_1 -> listOf(Protocol.HTTP_1_1)
    else -> null
}

/**
 * Timeout error text. [timeoutMs] is the per-request timeout when one was set, in which case the
 * message names it; null falls back to naming the default connect/read timeouts.
 */
fun timeoutErrorMessage(timeoutMs: Int?): String = if (timeoutMs != null) {
    "Request timed out after $timeoutMs ms (Settings → Timeout)"
} else {
    "Request timed out (default 30s connect / 60s read)"
}

/**
 * Executes HTTP requests with support for all HTTP methods,
 * custom headers, request/response bodies, and timing.
 *
 * The base OkHttpClient is held here and configured with timeouts
 * and with redirects disabled. Per-request settings
 * (redirects, timeout, HTTP version, digest auth, cookies) are
 * applied via a derived client built from this base.
 */
class HttpExecutor(
    /** Hard cap on how many response-body bytes are read into memory. */
    internal val maxBodyBytes: Long = DEFAULT_MAX_BODY_BYTES,
) {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        // No custom trustManager or hostnameVerifier is set here.
        .addNetworkInterceptor(
            object : Interceptor {
                // As a network interceptor this sees the request after OkHttp has added the Cookie
                // header from the cookie jar. It runs once per network attempt, so the slot keeps
                // the header of the first attempt that carried this tag.
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    // Record the Cookie header actually sent for this call.
                    request.tag(SentCookieSlot::class.java)?.captureFirst(request.header("Cookie"))
                    return chain.proceed(request)
                }
            },
        )
        .build()

    // Session cookie store used only when a request enables "Enable cookies".
    private val cookieStore = CookieStore()

    /**
     * The underlying shared OkHttp client.
     */
    internal val sharedClient: OkHttpClient get() = client

    /**
     * Pre-warm the client's connection pool and thread pool on a background
     * thread so the first user request doesn't pay the cold-start penalty
     * (executor creation, SSL context init).
     */
    init {
        Thread {
            try {
                // Evict any lingering idle connections so the first real request
                // doesn't find a stale one.
                client.connectionPool.evictAll()
                // Touch the dispatcher so its executor is created.
                client.dispatcher.executorService
                // Touch the SSL context (expensive one-time JCA init).
                SSLContext.getDefault()
            } catch (_: Exception) {
                // Best-effort — don't crash if warm-up fails.
            }
        }.apply {
            // As a daemon thread, the warm-up never keeps the process alive.
            isDaemon = true
            start()
        }
    }

    /**
     * Execute an HTTP request and return the response.
     *
     * @param resolvedQueryParams Optional query parameters appended to the URL
     * @param resolvedMultipartParts Resolved parts for a `form-data` body; ignored
     *   otherwise.
     */
    suspend fun execute(
        definition: RequestDefinition,
        resolvedUrl: String,
        resolvedHeaders: Map<String, String>,
        resolvedBody: String?,
        resolvedQueryParams: Map<String, String> = emptyMap(),
        resolvedBodyFile: File? = null,
        digestAuth: DigestCredentials? = null,
        resolvedMultipartParts: List<MultipartPart> = emptyList(),
    ): HttpResponse {
        // Measured on the wall clock, so responseTimeMs includes reading the body up to the cap.
        val startTime = System.currentTimeMillis()

        // Slot the network interceptor records what was actually sent into.
        val sentCookieSlot = SentCookieSlot()

        // An invalid URL or an unusable multipart part throws IllegalArgumentException from here.
        // That is not an IOException, so it reaches the caller instead of becoming an error
        // response.
        val request = buildRequest(
            definition,
            resolvedUrl,
            resolvedHeaders,
            resolvedBody,
            resolvedQueryParams,
            resolvedBodyFile,
            resolvedMultipartParts,
            sentCookieSlot,
        )
        // Derive a per-request client when the saved settings call for
        // redirect-following, a custom HTTP version, a timeout override,
        // Digest auth, or the cookie jar; otherwise use the shared client.
        val callClient = clientFor(definition.settings, digestAuth)

        val settings = definition.settings
        // This value only shapes the timeout message; the timeout itself is enforced by the client
        // from clientFor.
        val timeoutMs = settings?.effectiveTimeoutMs

        val call = callClient.newCall(request)

        // Bridge coroutine cancellation to OkHttp Call cancellation. A child
        // coroutine waits until it is cancelled and then cancels the OkHttp
        // call; it is cancelled in the finally block below once the call is done.
        return coroutineScope {
            // The bridge covers the body read as well as the wait. The read in performCall is
            // blocking and not a suspension point, so only cancelling the call aborts it once the
            // continuation has resumed.
            val cancellationBridge = launch {
                try {
                    awaitCancellation()
                } finally {
                    call.cancel()
                }
            }

            try {
                performCall(call, definition, sentCookieSlot, startTime, timeoutMs)
            } finally {
                // Cancelling the bridge is what lets coroutineScope return, because
                // awaitCancellation never completes on its own. Its finally block then runs
                // call.cancel() once more, after the response has already been read and closed.
                cancellationBridge.cancel()
            }
        }
    }

    /**
     * Suspends on the call using a cancellable continuation and turns the
     * response, or an I/O failure, into an [HttpResponse].
     */
    private suspend fun performCall(
        call: Call,
        definition: RequestDefinition,
        sentCookieSlot: SentCookieSlot,
        startTime: Long,
        timeoutMs: Int?,
    ): HttpResponse {
        return try {
            val response = suspendCancellableCoroutine<Response> { cont ->
                // When the coroutine is cancelled we cancel the underlying
                // OkHttp call so the socket work terminates immediately.
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            cont.resumeWithException(e)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            cont.resume(response)
                        }
                    },
                )
            }

            // use closes the response and body on every path, including the ensureActive throw.
            response.use { resp ->
                // The body uses the declared charset when present and falls
                // back to UTF-8 otherwise.
                val respHeaders: Map<String, List<String>> = resp.headers.toMultimap()
                val body = resp.body
                val mediaType = body?.contentType()
                val charset = mediaType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                val contentKind = contentKindFor(
                    mediaType?.let { "${it.type}/${it.subtype}" },
                )

                // Read at most maxBodyBytes so a runaway/hostile server can't
                // exhaust the device's memory. bytes() would buffer
                // the entire body regardless of size.
                val bounded = body?.source()?.let { readBounded(it, maxBodyBytes) }
                    ?: BoundedBody(ByteArray(0), truncated = false)
                // After a long body read the user may have cancelled;
                // ensure we honor that here too.
                currentCoroutineContext().ensureActive()

                HttpResponse(
                    requestId = definition.id,
                    statusCode = resp.code,
                    statusMessage = resp.message,
                    headers = respHeaders,
                    body = String(bounded.bytes, charset),
                    sizeBytes = bounded.bytes.size,
                    binaryBytes = if (contentKind.isText) null else bounded.bytes,
                    durationMs = System.currentTimeMillis() - startTime,
                    sentCookieHeader = sentCookieSlot.value,
                    truncated = bounded.truncated,
                )
            }
        } catch (e: IOException) {
            // Cancelling the call makes OkHttp fail with an IOException. Rethrowing the
            // coroutine's cancellation here keeps a user cancel from being reported as a
            // "Connection error" response.
            currentCoroutineContext().ensureActive()
            // Surface a friendlier error message for the timeout case;
            // other I/O errors keep their original message.
            val timedOut = e is InterruptedIOException
            HttpResponse(
                requestId = definition.id,
                statusCode = 0,
                statusMessage = if (timedOut) "Timeout" else "Connection error",
                headers = emptyMap(),
                body = "",
                sizeBytes = 0,
                binaryBytes = null,
                durationMs = System.currentTimeMillis() - startTime,
                error = if (timedOut) timeoutErrorMessage(timeoutMs) else e.message,
                sentCookieHeader = sentCookieSlot.value,
            )
        }
    }

    /** Shutdown the client. */
    fun close() {
        // Derived clients share this dispatcher and pool, so this stops them too.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
        // Close the response cache, if one is configured.
        runCatching { client.cache?.close() }
    }

    /**
     * Returns the OkHttp client to use for a given per-request [settings].
     * When no per-request settings are present and no digest auth is needed,
     * the shared client is returned unchanged.
     *
     * @param digestAuth When non-null the digest [DigestAuthenticator] is attached
     *   so a `WWW-Authenticate: Digest` challenge is answered automatically.
     */
    private fun clientFor(settings: RequestSettings?, digestAuth: DigestCredentials?): OkHttpClient {
        val protocols = protocolsFor(settings?.httpVersion)
        // Defaults to false to match the base client, which never follows redirects.
        val followRedirects = settings?.followRedirects ?: false
        val cookiesEnabled = settings?.cookiesEnabled == true
        val timeoutMs = settings?.effectiveTimeoutMs

        // Derived clients from newBuilder share this client's connection pool and dispatcher. The
        // shared client is still returned as-is whenever nothing differs from it.
        if (protocols == null && !followRedirects && digestAuth == null && !cookiesEnabled &&
            timeoutMs == null
        ) {
            return client
        }

        val builder = client.newBuilder()
        if (protocols != null) {
            builder.protocols(protocols)
        }
        if (followRedirects) {
            builder.followRedirects(true)
            builder.followSslRedirects(true)
        }
        if (digestAuth != null) {
            builder.authenticator(DigestAuthenticator(digestAuth))
        }
        if (cookiesEnabled) {
            // Only enable on opt-in so cookies are never sent otherwise.
            builder.cookieJar(cookieStore)
        }
        // One value caps every phase and the whole call. For example, 5000 ms limits connect, read
        // and write to 5 s each, and the entire call to 5 s. The base client has no call timeout.
        if (timeoutMs != null) {
            val ms = timeoutMs.toLong()
            builder
                .callTimeout(ms, TimeUnit.MILLISECONDS)
                .connectTimeout(ms, TimeUnit.MILLISECONDS)
                .readTimeout(ms, TimeUnit.MILLISECONDS)
                .writeTimeout(ms, TimeUnit.MILLISECONDS)
        }
        return builder.build()
    }

    private fun buildRequest(
        def: RequestDefinition,
        url: String,
        headers: Map<String, String>,
        body: String?,
        queryParams: Map<String, String>,
        bodyFile: File? = null,
        multipartParts: List<MultipartPart> = emptyList(),
        sentCookieSlot: SentCookieSlot,
    ): Request {
        // Parse the URL using OkHttp's HttpUrl parser for correct handling
        // of URL edge cases (existing query strings, ports, etc.).
        // No regex manipulation of the URL string.
        val httpUrl = url.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Invalid URL: $url")

        val urlBuilder = httpUrl.newBuilder()

        // Add query parameters
        for ((key, value) in queryParams) {
            // Keys and values are encoded by OkHttp and appended after any query already present
            // in the URL.
            urlBuilder.addQueryParameter(key, value)
        }

        val builtUrl = urlBuilder.build()

        val requestBuilder = Request.Builder()
            .url(builtUrl)

        // Tag this call so the network interceptor can record the cookies
        // OkHttp attached for it, without seeing other concurrent requests.
        requestBuilder.tag(SentCookieSlot::class.java, sentCookieSlot)

        val method = def.method
        // Determine the declared Content-Type (if any) to figure out how the
        // body should be encoded.
        val ct = declaredContentType(headers, bodyFile, isGraphqlBody(def))
        val isFormEncoded = isFormEncoded(ct)
        val isMultipart = isMultipartSend(method, multipartParts)

        // Add headers. For form-encoded we strip a declared Content-Type so
        // OkHttp's FormBody can set its own (x-www-form-urlencoded with the
        // correct charset). For multipart we strip the manual Content-Type as
        // well, because MultipartBody.Builder supplies its own boundary value.
        for ((key, value) in headers) {
            // The match ignores case, so "content-type" is dropped as well.
            if ((isFormEncoded || isMultipart) && key.equals("Content-Type", ignoreCase = true)) {
                continue
            }
            requestBuilder.addHeader(key, value)
        }

        // Build the request body. Multipart wins when present; otherwise a
        // single-file body (resolvedBodyFile) streams from disk, with
        // distinct paths for form-encoded vs raw bodies.
        val requestBody: RequestBody = when {
            // Order matters. Multipart parts win over a body file, and both win over the
            // empty-body check for GET, HEAD and DELETE.
            isMultipart -> buildMultipartBody(multipartParts)
            bodyFile != null -> bodyFile.asRequestBody(ct?.toMediaType())
            // GET/HEAD/DELETE with no body → no body.
            method in setOf(HttpMethod.GET, HttpMethod.HEAD, HttpMethod.DELETE) &&
                (body == null || body.isBlank()) -> {
                // A null body is only used for these three methods. Other methods fall through and
                // send an empty body instead.
                requestBuilder.method(method.name, null)
                return requestBuilder.build()
            }
            isFormEncoded -> buildFormBody(body)
            else -> (body ?: "").toRequestBody(ct?.toMediaType())
        }

        requestBuilder.method(method.name, requestBody)

        return requestBuilder.build()
    }

    /**
     * Builds a [MultipartBody] from the resolved [parts]. Each part is emitted
     * as a `Content-Disposition: form-data; name=...` section; parts that
     * declare a `filePath` stream the file's bytes from disk via `asRequestBody`
     * rather than buffering them into memory, and carry a per-part
     * Content-Type, defaulting to the file's MIME type guess.
     *
     * @throws IllegalArgumentException if a file part has no path, the path does
     *   not point at a regular file, or no usable (named) part remains.
     */
    private fun buildMultipartBody(parts: List<MultipartPart>): RequestBody {
        val builder = MultipartBody.Builder(generateBoundary())
            .setType(MultipartBody.FORM)
        var emitted = 0
        for (part in parts) {
            // Parts with a blank name are skipped silently and do not count towards emitted.
            if (part.name.isBlank()) continue
            // A Content-Type that does not parse yields null. File parts then use the guessed
            // type, and text parts are sent without a Content-Type.
            val customCt = part.contentType?.trim()?.takeIf { it.isNotEmpty() }?.toMediaTypeOrNull()
            if (part.isFile) {
                val path = part.filePath?.trim().orEmpty()
                if (path.isEmpty()) {
                    throw IllegalArgumentException(
                        "Multipart part \"${part.name}\": no file selected",
                    )
                }
                val file = File(path)
                if (!file.isFile) {
                    throw IllegalArgumentException(
                        "Multipart part \"${part.name}\": file not found: $path",
                    )
                }
                val mediaType = customCt ?: MimeTypes.guess(file).toMediaTypeOrNull()
                // A blank or missing fileName falls back to the file's own name on disk.
                val filename = part.fileName?.trim()?.takeIf { it.isNotEmpty() } ?: file.name
                builder.addFormDataPart(part.name, filename, file.asRequestBody(mediaType))
            } else if (customCt != null) {
                builder.addFormDataPart(part.name, null, part.value.toRequestBody(customCt))
            } else {
                // Plain text part without a Content-Type of its own.
                builder.addFormDataPart(part.name, part.value)
            }
            emitted++
        }
        // This also covers an empty parts list.
        if (emitted <= 0) {
            throw IllegalArgumentException("Multipart body has no usable parts (every part is missing a name)")
        }
        return builder.build()
    }

    private fun generateBoundary(): String {
        // Produces the prefix followed by 16 characters from a 62-character alphabet, for example
        // "----SynapseFormBoundary" plus 16 random letters and digits. That gives 62^16 possible
        // boundaries, so one is unlikely to occur inside part content.
        return "----SynapseFormBoundary" + (1..16)
            .map { BOUNDARY_ALPHABET[secureRandom.nextInt(BOUNDARY_ALPHABET.length)] }
            .joinToString("")
    }

    /** Builds a [FormBody] from raw URL-encoded `key=value` lines or from a JSON object. */
    private fun buildFormBody(body: String?): RequestBody {
        // A null or blank body still sends an empty form with the form-urlencoded media type.
        if (body == null || body.isBlank()) {
            return FormBody.Builder().build()
        }
        // Try to parse as a JSON object first (`{"key":"value"}`).
        jsonObjectFormFields(body)?.let { fields ->
            val fb = FormBody.Builder()
            for ((k, v) in fields) fb.add(k, v)
            return fb.build()
        }
        // Otherwise: assume the body is already `key=value` lines — pass through.
        return body.toRequestBody("application/x-www-form-urlencoded".toMediaType())
    }

    companion object {
        /**
         * Default cap on how many response-body bytes are buffered into memory
         * (50 MB). Guards against runaway/hostile responses exhausting the
         * device's memory. Override via the constructor.
         */
        const val DEFAULT_MAX_BODY_BYTES: Long = 50L * 1024L * 1024L

        private const val BOUNDARY_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        /**
         * A single SecureRandom is shared by all instances for boundary generation.
         */
        private val secureRandom = SecureRandom()
    }
}
