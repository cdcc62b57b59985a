package com.calrolin.engine

/**
 * Describes how to obtain and apply an OAuth 2.0 token for one request.
 */
data class Oauth2Request(
    /** Name of the grant type to use. */
    val grantType: String,
    /** Authorization endpoint. */
    val authUrl: String,
    /** Token endpoint. */
    val tokenUrl: String,
    val clientId: String,
    val clientSecret: String,
    val scope: String,
    val redirectUrl: String,
    val username: String,
    val password: String,
    /** Sensitive. */
    val refreshToken: String,
    /** Sensitive. */
    val accessToken: String,
    /** Scheme placed before the token in the Authorization header. */
    val headerPrefix: String,
    val clientAuth: String,
    /** Whether to add a PKCE code challenge to the authorization request. */
    val usePkce: Boolean,
    val autoRefresh: Boolean,
    /** When true, the access token is sent as an `access_token` query parameter instead of the auth header. */
    val inQuery: Boolean,
) {
    /**
     * Joins grant type, token URL, client id, scope, username and redirect URL
     * with "|"; the secret, password and tokens are left out.
     */
    val cacheKey: String
        get() = listOf(
            grantType, tokenUrl, clientId, scope, username, redirectUrl,
        ).joinToString("|")

    /** The auth header to add to the upstream request, or an empty map when using [inQuery]. */
    fun headers(token: String): Map<String, String> =
        if (inQuery) emptyMap() else mapOf("Authorization" to "$headerPrefix $token")

    /** The `access_token` query param to add to the upstream URL, or an empty map when using [headers]. */
    fun queryParams(token: String): Map<String, String> =
        if (inQuery) mapOf("access_token" to token) else emptyMap()
}
