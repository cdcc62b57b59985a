package com.calrolin.engine

import com.calrolin.model.AuthConfig
import com.calrolin.model.HttpMethod
import java.util.Base64

/**
 * Resolve the auth block of a hydrated definition into the request pieces the transport consumes.
 * [resolve] is applied to every configured value before it is used.
 */
object RequestAuth {

    /** Header auth credentials from the hydrated definition's typed AuthConfig. */
    fun headers(auth: AuthConfig?, resolve: (String) -> String): Map<String, String> {
        // A missing auth block means no credentials; every builder here treats null the same way.
        val a = auth ?: return emptyMap()
        return when (a.type) {
            "basic" -> {
                val username = resolve(a.username.orEmpty())
                val password = resolve(a.password.orEmpty())
                // Only a blank username and a blank password together drop the header; a blank
                // password alone still sends "user:" encoded.
                if (username.isBlank() && password.isBlank()) emptyMap()
                else {
                    // Encoded as UTF-8 before Base64, so "user:pass" is sent as "Basic
                    // dXNlcjpwYXNz".
                    val credentials = Base64.getEncoder()
                        .encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
                    mapOf("Authorization" to "Basic $credentials")
                }
            }
            "bearer" -> {
                val token = resolve(a.token.orEmpty())
                if (token.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $token")
            }
            "apikey" -> {
                val key = resolve(a.key.orEmpty())
                // The resolved key is the header name and the resolved value its content; addTo
                // picks headers or queryParams, never both, for one apikey config.
                if (a.addTo != "header" || key.isBlank()) emptyMap()
                else mapOf(key to resolve(a.value.orEmpty()))
            }
            else -> emptyMap()
        }
    }

    /** API-key query-param credentials (api-key/value added to the URL). */
    fun queryParams(auth: AuthConfig?, resolve: (String) -> String): Map<String, String> {
        val a = auth ?: return emptyMap()
        // This mirrors the apikey branch in headers: a config with addTo "query" lands only here.
        if (a.type != "apikey" || a.addTo != "query") return emptyMap()
        val key = resolve(a.key.orEmpty())
        if (key.isBlank()) return emptyMap()
        return mapOf(key to resolve(a.value.orEmpty()))
    }

    /** Digest Auth credentials, or null when the auth type is not digest or username is blank. */
    fun digestCredentials(auth: AuthConfig?, resolve: (String) -> String): DigestCredentials? {
        val a = auth ?: return null
        if (a.type != "digest") return null
        val username = resolve(a.username.orEmpty())
        if (username.isBlank()) return null
        return DigestCredentials(username = username, password = resolve(a.password.orEmpty()))
    }

    /** OAuth 1.0 credentials, or null when auth type is not oauth1 or consumer key missing. */
    fun oauth1Credentials(auth: AuthConfig?, resolve: (String) -> String): Oauth1Credentials? {
        val a = auth ?: return null
        if (a.type != "oauth1") return null
        // An oauth1 type without its nested config counts as no auth rather than an error.
        val cfg = a.oauth1 ?: return null
        val consumerKey = resolve(cfg.consumerKey)
        if (consumerKey.isBlank()) return null
        return Oauth1Credentials(
            consumerKey = consumerKey,
            consumerSecret = resolve(cfg.consumerSecret),
            token = resolve(cfg.token),
            tokenSecret = resolve(cfg.tokenSecret),
            signatureMethod = resolve(cfg.signatureMethod),
            realm = resolve(cfg.realm),
            callback = resolve(cfg.callback),
            verifier = resolve(cfg.verifier),
            privateKey = resolve(cfg.privateKey),
        )
    }

    /**
     * OAuth 1.0 Authorization header for the given request. Variables are resolved in the
     * credentials before signing. Returns null when no OAuth 1.0 credentials apply.
     */
    fun oauth1Header(
        auth: AuthConfig?,
        resolve: (String) -> String,
        method: HttpMethod,
        url: String,
        queryParams: Map<String, String>,
        formParams: List<Pair<String, String>>,
    ): String? {
        // Credentials are resolved before signing, so the signature covers the substituted values,
        // not the placeholders.
        val creds = oauth1Credentials(auth, resolve) ?: return null
        return oauth1AuthorizationHeader(
            creds = creds,
            method = method,
            url = url,
            queryParams = queryParams,
            formParams = formParams,
        )
    }

    /**
     * OAuth 2.0 request config, or null when auth type is not oauth2. [AuthConfig.addTo] controls
     * query vs header injection of the access token.
     */
    fun oauth2Request(auth: AuthConfig?, resolve: (String) -> String): Oauth2Request? {
        val a = auth ?: return null
        if (a.type != "oauth2") return null
        val cfg = a.oauth2 ?: return null
        // A prefix that resolves blank falls back to "Bearer"; usePkce and autoRefresh are flags
        // and pass through unresolved.
        return Oauth2Request(
            grantType = resolve(cfg.grantType),
            authUrl = resolve(cfg.authUrl),
            tokenUrl = resolve(cfg.tokenUrl),
            clientId = resolve(cfg.clientId),
            clientSecret = resolve(cfg.clientSecret),
            scope = resolve(cfg.scope),
            redirectUrl = resolve(cfg.redirectUrl),
            username = resolve(cfg.username),
            password = resolve(cfg.password),
            refreshToken = resolve(cfg.refreshToken),
            accessToken = resolve(cfg.accessToken),
            headerPrefix = resolve(cfg.headerPrefix).ifBlank { "Bearer" },
            clientAuth = resolve(cfg.clientAuth),
            usePkce = cfg.usePkce,
            autoRefresh = cfg.autoRefresh,
            inQuery = a.addTo == "query",
        )
    }
}
