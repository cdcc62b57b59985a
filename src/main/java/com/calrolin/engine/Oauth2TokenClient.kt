/*
 * Sends an OAuth 2.0 token request as a form POST and turns the JSON reply into an Oauth2Token or
 * throws Oauth2Exception. requestToken checks the token URL, sends client credentials either in a
 * Basic Authorization header or as form fields, and runs the blocking call on the IO dispatcher.
 * The reply body is parsed once, and that same object feeds both the success check and the error
 * message.
 */
package com.calrolin.engine

import com.calrolin.model.OAuth2Config
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The OAuth 2.0 token-endpoint client, used for code exchange and refresh.
 *
 * It POSTs a form to the configured `tokenUrl`, authenticating the client
 * per `clientAuth` (a Basic header *or* inline `client_id` /
 * `client_secret`), and parses the token response.
 */
class Oauth2TokenClient(private val client: OkHttpClient) {

    /**
     * Replies are read only through parseToJsonElement, as a generic tree, so no fixed response
     * shape is required.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** POST the token-endpoint [form] and return the obtained [Oauth2Token], or throw [Oauth2Exception]. */
    suspend fun requestToken(request: Oauth2Request, form: Map<String, String>): Oauth2Token =
        withContext(Dispatchers.IO) {
            if (request.tokenUrl.isBlank()) {
                throw Oauth2Exception("OAuth 2.0: no token URL configured.")
            }
            val url = request.tokenUrl.toHttpUrlOrNull()
                ?: throw Oauth2Exception("OAuth 2.0: invalid token URL '${request.tokenUrl}'.")

            // Basic is chosen only when it is configured and at least one credential is non-blank;
            // for example, BASIC with both blank sends neither a header nor form fields.
            val useBasicAuth = request.clientAuth == OAuth2Config.CLIENT_AUTH_BASIC &&
                (request.clientId.isNotBlank() || request.clientSecret.isNotBlank())

            val bodyBuilder = FormBody.Builder()
            // FormBody.Builder.add appends, so a client_id already in the caller's form would be
            // sent twice when the inline credentials are added below.
            for ((k, v) in form) bodyBuilder.add(k, v)
            if (!useBasicAuth) {
                if (request.clientId.isNotBlank()) bodyBuilder.add("client_id", request.clientId)
                if (request.clientSecret.isNotBlank()) bodyBuilder.add("client_secret", request.clientSecret)
            }

            val req = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .post(bodyBuilder.build())
                .apply {
                    if (useBasicAuth) {
                        // The id and secret each pass through oauth1PercentEncode and are joined
                        // by ':'. Kotlin's toByteArray uses UTF-8 before the bytes are
                        // Base64-encoded.
                        val credentials = "${oauth1PercentEncode(request.clientId)}:" +
                            oauth1PercentEncode(request.clientSecret)
                        header(
                            "Authorization",
                            "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray()),
                        )
                    }
                }
                .build()

            val (code, body) = try {
                // The status and body are read inside use, so the response is always closed. A
                // missing body becomes "", which then fails to parse and leads to the error
                // branch.
                client.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
            } catch (e: IOException) {
                throw Oauth2Exception("OAuth 2.0 token request failed: ${e.message}")
            }

            // A non-JSON body, such as an HTML error page, or a JSON array yields null here
            // instead of throwing, so the raw-body message below still gets built.
            val obj = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            val access = obj?.get("access_token")?.jsonPrimitiveOrNull()?.content

            // Success needs both a 2xx status and a non-blank access_token. A 200 response without
            // a token is rejected too.
            if (code !in 200..299 || access.isNullOrBlank()) {
                val errCode = obj?.get("error")?.jsonPrimitiveOrNull()?.content
                val errDesc = obj?.get("error_description")?.jsonPrimitiveOrNull()?.content
                val msg = if (errCode != null) {
                    val tail = if (errDesc != null) " — $errDesc" else ""
                    "OAuth 2.0 token request failed (HTTP $code): $errCode$tail"
                } else {
                    "OAuth 2.0 token request failed (HTTP $code): ${body.take(300)}"
                }
                throw Oauth2Exception(msg)
            }

            // expires_in is in seconds and becomes an absolute time. For example, "3600" read at
            // time T gives T + 3,600,000 ms, while a non-integer such as "3600.5" leaves the
            // expiry null.
            Oauth2Token(
                accessToken = access,
                tokenType = obj?.get("token_type")?.jsonPrimitiveOrNull()?.content ?: "Bearer",
                refreshToken = obj?.get("refresh_token")?.jsonPrimitiveOrNull()?.content,
                expiresAtMillis = obj?.get("expires_in")?.jsonPrimitiveOrNull()?.content
                    ?.toLongOrNull()?.let { System.currentTimeMillis() + it * 1000 },
            )
        }
}

/** This element as a primitive, or null for an object, an array or JSON `null` (whose content reads "null"). */
private fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }
