/*
 * Keeps tokens and pending authorization handshakes in two concurrent maps that share the same
 * key. remove drops only the token, while clear empties both maps.
 */
package com.calrolin.engine

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory store for OAuth 2.0 tokens + in-flight authorization-code
 * handshakes, keyed by auth key. Per-process, never persisted.
 */
class Oauth2TokenStore {
    private val tokens = ConcurrentHashMap<String, Oauth2Token>()
    private val pendingAuthorizations = ConcurrentHashMap<String, Pair<String, String>>()

    operator fun get(key: String): Oauth2Token? = tokens[key]

    fun put(key: String, token: Oauth2Token) {
        tokens[key] = token
    }

    fun remove(key: String) {
        tokens.remove(key)
    }

    fun clear() {
        tokens.clear()
        pendingAuthorizations.clear()
    }

    fun putPending(key: String, verifier: String, state: String) {
        // The pair holds the verifier first and the state second. A second call with the same key
        // replaces the earlier handshake.
        pendingAuthorizations[key] = verifier to state
    }

    fun pending(key: String): Pair<String, String>? = pendingAuthorizations[key]
}
