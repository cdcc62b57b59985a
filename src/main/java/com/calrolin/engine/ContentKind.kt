package com.calrolin.engine

/**
 * File extension + text-encoding classification for a response content type.
 * Unknown types fall back to a text extension.
 */
data class ContentKind(val extension: String, val isText: Boolean)

/**
 * Keys must stay lowercase bare media types, because every lookup strips parameters after ';',
 * trims and lowercases before matching.
 */
val contentTypeKinds = mapOf(
    "application/json" to ContentKind("json", isText = true),
    "application/xml" to ContentKind("xml", isText = true),
    "text/xml" to ContentKind("xml", isText = true),
    "text/html" to ContentKind("html", isText = true),
    "text/csv" to ContentKind("csv", isText = true),
    "text/plain" to ContentKind("txt", isText = true),
    "text/css" to ContentKind("css", isText = true),
    "application/javascript" to ContentKind("js", isText = true),
    "text/javascript" to ContentKind("js", isText = true),
    "image/svg+xml" to ContentKind("svg", isText = true),
    "application/pdf" to ContentKind("pdf", isText = false),
    "application/zip" to ContentKind("zip", isText = false),
    "image/png" to ContentKind("png", isText = false),
    "image/jpeg" to ContentKind("jpg", isText = false),
    "image/gif" to ContentKind("gif", isText = false),
    "image/webp" to ContentKind("webp", isText = false),
    "image/avif" to ContentKind("avif", isText = false),
    "image/bmp" to ContentKind("bmp", isText = false),
    "image/x-icon" to ContentKind("ico", isText = false),
    "image/vnd.microsoft.icon" to ContentKind("ico", isText = false),
    "audio/mpeg" to ContentKind("mp3", isText = false),
    "audio/ogg" to ContentKind("ogg", isText = false),
    "audio/wav" to ContentKind("wav", isText = false),
    "audio/webm" to ContentKind("weba", isText = false),
    "video/mp4" to ContentKind("mp4", isText = false),
    "video/ogg" to ContentKind("ogv", isText = false),
    "video/webm" to ContentKind("webm", isText = false),
    "application/octet-stream" to ContentKind("bin", isText = false),
)

/** Content types that render usefully in the system browser. */
val browserContentTypes = setOf(
    "text/html",
    "text/plain",
    "text/css",
    "text/javascript",
    "application/javascript",
    "application/json",
    "application/xml",
    "text/xml",
    "image/svg+xml",
    "image/png",
    "image/jpeg",
    "image/gif",
    "image/webp",
    "image/avif",
    "image/bmp",
    "image/x-icon",
    "image/vnd.microsoft.icon",
    "application/pdf",
    "audio/mpeg",
    "audio/ogg",
    "audio/wav",
    "audio/webm",
    "video/mp4",
    "video/ogg",
    "video/webm",
)

/** Whether a response of [contentType] can be opened in the system browser. */
fun opensInBrowser(contentType: String?): Boolean =
    contentType?.substringBefore(";")?.trim()?.lowercase() in browserContentTypes

/**
 * The Content-Type the temp file is served to the browser with. Text types get
 * an explicit UTF-8 charset.
 */
fun browserServedContentType(contentType: String?): String {
    // Any charset the response sent is dropped here and replaced below.
    val base = contentType?.substringBefore(";")?.trim()?.lowercase().orEmpty()
    // Unknown types count as text, so "Application/JSON; charset=ISO-8859-1" and "application/foo"
    // both gain "; charset=utf-8", while "image/png; q=1" becomes "image/png".
    return if (contentKindFor(base).isText) "$base; charset=utf-8" else base
}

/** The response's first Content-Type header value, as sent. */
fun HttpResponse.contentType(): String? =
    headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
        ?.value?.firstOrNull()

/** File extension + text/binary treatment for a Content-Type (media parameters ignored). */
fun contentKindFor(contentType: String?): ContentKind {
    // Example: " Text/HTML; charset=utf-8" gives the base "text/html" and the kind html.
    val base = contentType?.substringBefore(";")?.trim()?.lowercase()
    // Null, blank and unmapped types all fall back to plain text, never to binary.
    return contentTypeKinds[base] ?: ContentKind("txt", isText = true)
}
