/*
 * Holds OAuth 1.0 signing credentials as a serializable value; every field has a default, so
 * stored data missing some keys still decodes.
 */
package com.calrolin.model

import kotlinx.serialization.Serializable

@Serializable
data class OAuth1Config(
    val consumerKey: String = "",
    val consumerSecret: String = "",
    val token: String = "",
    val tokenSecret: String = "",
    val signatureMethod: String = SIGNATURE_HMAC_SHA1,
    val realm: String = "",
    val callback: String = "",
    val verifier: String = "",
    val privateKey: String = "",
) {
    /**
     * These constants give the signature method names; HMAC-SHA1 is the default.
     */
    companion object {
        const val SIGNATURE_HMAC_SHA1 = "HMAC-SHA1"
        const val SIGNATURE_RSA_SHA1 = "RSA-SHA1"
        const val SIGNATURE_PLAINTEXT = "PLAINTEXT"
    }
}
