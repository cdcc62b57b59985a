package com.calrolin.model

import kotlinx.serialization.Serializable

/**
 * A request's auth block. [type] is `bearer`, `basic`, `apikey`, `digest`, `oauth1` or `oauth2`;
 * only the fields of that type are set. [addTo] (`header` or `query`) places an API key or an
 * OAuth 2 access token.
 */
@Serializable
data class AuthConfig(
    val type: String,
    val token: String? = null,
    val username: String? = null,
    val password: String? = null,
    val key: String? = null,
    val value: String? = null,
    val addTo: String? = null,
    val oauth1: OAuth1Config? = null,
    val oauth2: OAuth2Config? = null,
)
