package com.calrolin.engine

import com.calrolin.model.OAuth2Config
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException

/**
 * OAuth 2.0 manager: cached-token reuse, transparent refresh, token fetch by
 * grant type, the authorization-code exchange, and authorization-URL
 * construction. Token requests go through [Oauth2TokenClient] and tokens are
 * kept in [Oauth2TokenStore].
 */
class Oauth2Manager(
    private val client: Oauth2TokenClient,
    private val store: Oauth2TokenStore,
) {
    /**
     * Returns a bearer token for [request]:
     *  1. an explicitly pasted [Oauth2Request.accessToken];
     *  2. a fresh, cached token;
     *  3. a transparent `refresh_token` round-trip when the cached token is
     *     not fresh but a refresh token is held and [Oauth2Request.autoRefresh]
     *     is on (refresh failure silently falls through to a fresh `fetch`);
     *  4. a brand-new token fetch via [fetchToken].
     */
    suspend fun tokenFor(request: Oauth2Request): String {
        // A pasted token wins over the cache and is never checked for expiry.
        if (request.accessToken.isNotBlank()) return request.accessToken
        val cached = store.get(request.cacheKey)
        if (cached != null && cached.isFresh()) return cached.accessToken
        // The null check on refreshToken also proves cached is non-null. Refresh is tried whatever
        // the grant type.
        if (cached?.refreshToken != null && request.autoRefresh) {
            val form = mapOf(
                "grant_type" to "refresh_token",
                "refresh_token" to cached.refreshToken,
            )
            val refreshed = try {
                client.requestToken(request, form)
            } catch (e: CancellationException) {
                // Rethrow cancellation so a cancelled coroutine stops here instead of counting as
                // a failed refresh and falling through to a new fetch.
                throw e
            } catch (e: Throwable) {
                null
            }
            if (refreshed != null) {
                store.put(request.cacheKey, refreshed)
                return refreshed.accessToken
            }
            // Fall through to a brand-new fetch below.
        }
        // For grant types such as authorization_code or implicit, fetchToken throws, so an expired
        // token with no working refresh comes back as the "Authorize first" error.
        return fetchToken(request).accessToken
    }

    /** Fetches and caches a brand-new token using [Oauth2Request.grantType]. */
    suspend fun fetchToken(request: Oauth2Request): Oauth2Token {
        val form: Map<String, String> = when (request.grantType) {
            OAuth2Config.GRANT_CLIENT_CREDENTIALS -> buildMap {
                put("grant_type", "client_credentials")
                if (request.scope.isNotBlank()) put("scope", request.scope)
            }
            OAuth2Config.GRANT_PASSWORD -> buildMap {
                put("grant_type", "password")
                put("username", request.username)
                put("password", request.password)
                if (request.scope.isNotBlank()) put("scope", request.scope)
            }
            OAuth2Config.GRANT_REFRESH_TOKEN -> {
                // Fail before any network call when there is nothing to refresh with.
                if (request.refreshToken.isBlank()) {
                    throw Oauth2Exception("OAuth 2.0: no refresh token configured.")
                }
                mapOf(
                    "grant_type" to "refresh_token",
                    "refresh_token" to request.refreshToken,
                )
            }
            else -> throw Oauth2Exception(
                "OAuth 2.0: no access token yet. Open the Auth tab and use " +
                    "Authorize / Exchange Code first.",
            )
        }
        val token = client.requestToken(request, form)
        store.put(request.cacheKey, token)
        return token
    }

    /**
     * Exchanges an authorization [code] for a token, caching the result. Uses the
     * pending PKCE verifier keyed by this request's cache key when PKCE is on.
     */
    suspend fun exchangeCode(request: Oauth2Request, code: String): Oauth2Token {
        val form = buildMap<String, String> {
            put("grant_type", "authorization_code")
            put("code", code)
            put("redirect_uri", request.redirectUrl)
            if (request.usePkce) {
                val verifier = store.pending(request.cacheKey)?.first
                // A blank verifier means authorizationUrl ran without PKCE, so code_verifier is
                // left out of the form.
                if (!verifier.isNullOrBlank()) put("code_verifier", verifier)
            }
        }
        val token = client.requestToken(request, form)
        store.put(request.cacheKey, token)
        return token
    }

    /**
     * Builds the `authorize` URL to visit, storing the PKCE verifier (empty when
     * PKCE is not used) and a fresh `state` keyed by [Oauth2Request.cacheKey] so a
     * later [exchangeCode] can complete the flow.
     */
    fun authorizationUrl(request: Oauth2Request): String {
        if (request.authUrl.isBlank()) {
            throw Oauth2Exception("OAuth 2.0: no authorization URL configured.")
        }
        // Null means the text is not a valid http or https URL.
        val url = request.authUrl.toHttpUrlOrNull()
            ?: throw Oauth2Exception("OAuth 2.0: invalid authorization URL '${request.authUrl}'.")
        // Only implicit asks for a token directly; every other grant type gets a code.
        val responseType = if (request.grantType == OAuth2Config.GRANT_IMPLICIT) "token" else "code"
        val state = randomStateHex()
        var verifier = ""
        val builder = url.newBuilder()
            .addQueryParameter("response_type", responseType)
            .addQueryParameter("client_id", request.clientId)
            .addQueryParameter("redirect_uri", request.redirectUrl)
            .addQueryParameter("state", state)
        if (request.scope.isNotBlank()) builder.addQueryParameter("scope", request.scope)
        // The challenge is only added for authorization_code, so usePkce has no effect on an
        // implicit request.
        if (request.usePkce && request.grantType == OAuth2Config.GRANT_AUTHORIZATION_CODE) {
            val (v, challenge) = pkcePair()
            verifier = v
            builder.addQueryParameter("code_challenge", challenge)
            builder.addQueryParameter("code_challenge_method", "S256")
        }
        // Always called, even without PKCE, so the state is kept; this replaces any earlier
        // pending pair for the same cache key.
        store.putPending(request.cacheKey, verifier, state)
        return builder.build().toString()
    }

    /** Human-readable status of the cached token for this [request]'s cache key. */
    fun statusOf(request: Oauth2Request): String {
        // Same precedence as tokenFor: a pasted token hides any cached one.
        if (request.accessToken.isNotBlank()) return "Using the manually pasted access token."
        val tok = store.get(request.cacheKey) ?: return "No token yet."
        return if (tok.isFresh()) "Token cached and valid." else "Token cached but expired."
    }

    /** Clears the token store. */
    fun clear() = store.clear()
}

private val oauth2Random = SecureRandom()

/** A fresh random `state` value: 16 random bytes as 32 lowercase hex characters. */
internal fun randomStateHex(): String =
    ByteArray(16).also { oauth2Random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

/**
 * A PKCE (RFC 7636) pair: a random verifier and its S256 challenge, the unpadded base64url
 * SHA-256 of the verifier.
 */
internal fun pkcePair(): Pair<String, String> {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val verifier = encoder.encodeToString(ByteArray(32).also { oauth2Random.nextBytes(it) })
    val challenge = encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    return verifier to challenge
}
