/*
 * Builds a read-only preview of the request as it will go out, based on the `ResolvedRequest` that
 * `appState.wireRequest()` gives. `wireUrl` appends the query parameters through OkHttp's URL
 * builder. `wireHeaders` rebuilds the header list, marks which headers the app adds, and puts
 * Content-Type last using the engine's `effectiveContentType`. `WireSection` shows the method
 * line, the headers and the body inside a `SelectionContainer`, so the text can be copied. The
 * body shown depends on the same `sendsBody` rule the engine uses.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calrolin.engine.RequestAuth
import com.calrolin.engine.ResolvedRequest
import com.calrolin.engine.effectiveContentType
import com.calrolin.engine.isGraphqlBody
import com.calrolin.engine.sendsBody
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.state.RequestDraft
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The URL with the query parameters appended, as the executor builds it. */
internal fun wireUrl(resolved: ResolvedRequest): String {
    // If OkHttp cannot parse the URL (for example, one without an http or https scheme), the text
    // comes back as written and no parameters are appended.
    val builder = resolved.url.toHttpUrlOrNull()?.newBuilder() ?: return resolved.url
    // The parameters are added after any query already in the URL, in map order, and each one is
    // encoded by OkHttp. For example, ("q", "a b") becomes `q=a%20b`.
    resolved.queryParams.forEach { (key, value) -> builder.addQueryParameter(key, value) }
    return builder.build().toString()
}

/**
 * The headers that go out, marking the ones the app adds: the default User-Agent, the auth
 * headers, and the Content-Type when it is not the one the user wrote (a charset added, the
 * multipart boundary, a binary or GraphQL default).
 */
internal fun wireHeaders(resolved: ResolvedRequest, bodyFile: File?): List<WireHeader> {
    // A header the user did not write counts as added by the app. So does an auth header, even
    // when the user also wrote one with the same name.
    val def = resolved.definition
    fun String.isContentType() = equals("Content-Type", ignoreCase = true)
    // These are the header names the user wrote in the definition, before any resolving or auth is
    // applied.
    val authored = def.headers.keys
    // Only the names matter here, so the resolver passed to `RequestAuth.headers` returns each
    // value unchanged. When neither OAuth 2.0 nor OAuth 1 applies, `takeIf` adds null, and
    // `equals` never matches a null entry.
    val authNames = RequestAuth.headers(def.auth) { it }.keys + "Authorization".takeIf { resolved.oauth2 != null || def.auth?.type == "oauth1" }
    // Names are compared without regard to case. For example, a user-written "authorization"
    // combined with any auth header set is still marked as added.
    fun injected(name: String) = authored.none { it.equals(name, true) } || authNames.any { it.equals(name, true) }
    // This is the Content-Type value the request itself carries, found without regard to case. It
    // is compared below with the value that actually goes out.
    val declared = resolved.headers.entries.firstOrNull { it.key.isContentType() }?.value
    // This is the value the sender will use, which may differ from `declared`. For example, a
    // charset may be added, or a multipart boundary or a default type may be supplied.
    val contentType = effectiveContentType(def.method, resolved.headers, resolved.body, bodyFile, resolved.multipartParts, isGraphqlBody(def))
    // Every Content-Type is dropped from the general list and added back once, at the end. It is
    // marked whenever it differs from the written value. For example, "application/json" going out
    // as "application/json; charset=utf-8" is marked.
    return resolved.headers.filterKeys { !it.isContentType() }.map { (name, value) -> WireHeader(name, value, injected(name)) } +
        // The OAuth 2.0 token is known only once the send fetches it.
        listOfNotNull(resolved.oauth2?.takeIf { !it.inQuery }?.let { WireHeader("Authorization", "${it.headerPrefix} …", true) }) +
        listOfNotNull(contentType?.let { WireHeader("Content-Type", it, injected("Content-Type") || it != declared) })
}

/** The request as it will go out: method and URL, the headers, then the body or none. */
@Composable
internal fun WireSection(appState: AppState, draft: RequestDraft) {
    // When `wireRequest()` gives nothing, the section draws nothing.
    val resolved = appState.wireRequest() ?: return
    val def = resolved.definition
    // The body file comes from the draft, the same input that `effectiveContentType` and
    // `sendsBody` get below.
    val bodyFile = draft.resolvedBodyFile()
    SelectionContainer {
        Column {
            Text("${def.method.name} ${wireUrl(resolved)}", color = AppThemeColors.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
            wireHeaders(resolved, bodyFile).forEach { header ->
                Row {
                    // Headers the app adds are coloured like templates, and the user's own headers
                    // use the key colour.
                    Text("${header.name}: ", color = if (header.injected) AppThemeColors.template else AppThemeColors.jsonKey, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    // The value wraps in the room the mark leaves, so a long one never squeezes the mark.
                    Text(header.value, Modifier.weight(1f, fill = false), color = AppThemeColors.textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    if (header.injected) Text("  added by the app", color = AppThemeColors.textMuted, fontSize = 10.sp)
                }
            }
            // The cases are checked in order. If nothing is sent, the result is null. Otherwise
            // multipart parts come one per line, then a body file is shown as `@path`, and last
            // comes the text body, with "" when it is null.
            val body = when {
                !sendsBody(def.method, resolved.body, bodyFile, resolved.multipartParts) -> null
                // A file part shows its file name, or its path when it has no file name, after
                // `@`. A value part shows its text.
                resolved.multipartParts.isNotEmpty() -> resolved.multipartParts.joinToString("\n") { part ->
                    if (part.isFile) "${part.name}: @${part.fileName ?: part.filePath}" else "${part.name}: ${part.value}"
                }
                bodyFile != null -> "@${bodyFile.path}"
                else -> resolved.body.orEmpty()
            }
            // The empty line separates the headers from the body, as on the wire.
            Text("")
            // Only `null` means no body is sent. An empty text body is shown as an empty line, not
            // as "(no body)".
            Text(body ?: "(no body)", color = if (body == null) AppThemeColors.textMuted else AppThemeColors.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
