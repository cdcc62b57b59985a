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
    "http/1.1" -> listOf(Protocol.HTTP_1_1)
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
