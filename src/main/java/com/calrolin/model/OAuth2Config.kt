/*
 * Holds the settings for one OAuth 2.0 setup: grant type, endpoints, client and user credentials,
 * tokens and behavior flags, with companion string constants for the grant-type and
 * client-authentication values.
 */
package com.calrolin.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key.
 */
@Serializable
data class OAuth2Config(
    val grantType: String = GRANT_CLIENT_CREDENTIALS,
    val authUrl: String = "",
    val tokenUrl: String = "",
    val clientId: String = "",
    val clientSecret: String = "",
    val scope: String = "",
    val redirectUrl: String = "",
    val username: String = "",
    val password: String = "",
    val refreshToken: String = "",
    val accessToken: String = "",
    val headerPrefix: String = "Bearer",
    val clientAuth: String = CLIENT_AUTH_BODY,
    val usePkce: Boolean = false,
    val autoRefresh: Boolean = true
) {
    /**
     * The grantType and clientAuth fields are plain strings, and nothing here restricts them to
     * these values.
     */
    companion object {
        const val GRANT_AUTHORIZATION_CODE = "authorization_code"
        const val GRANT_CLIENT_CREDENTIALS = "client_credentials"
        const val GRANT_PASSWORD = "password"
        const val GRANT_REFRESH_TOKEN = "refresh_token"
        const val GRANT_IMPLICIT = "implicit"
        const val CLIENT_AUTH_BODY = "body"
        const val CLIENT_AUTH_BASIC = "basic"
    }
}
