package com.calrolin.engine

/**
 * A minted OAuth 2.0 token plus the expiry needed to decide whether it's
 * still good ([isFresh]).
 */
data class Oauth2Token(
    val accessToken: String,
    val tokenType: String = "Bearer",
    val refreshToken: String? = null,
    /**
     * Epoch-millis of the token's expiry, or null when none is known
     * (in which case the token is always treated as fresh).
     */
    val expiresAtMillis: Long? = null,
) {
    /**
     * Treats a token as expired [skewMs] early, not exactly at its
     * reported expiry.
     */
    fun isFresh(now: Long = System.currentTimeMillis(), skewMs: Long = 30_000): Boolean =
        expiresAtMillis == null || now + skewMs < expiresAtMillis
}
