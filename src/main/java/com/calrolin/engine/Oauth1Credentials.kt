/*
 * Groups the OAuth 1 keys, secrets, token and signing options as non-null strings that are
 * compared by value.
 */
package com.calrolin.engine

data class Oauth1Credentials(
    val consumerKey: String,
    val consumerSecret: String,
    val token: String,
    val tokenSecret: String,
    val signatureMethod: String,
    val realm: String,
    val callback: String,
    val verifier: String,
    val privateKey: String,
)
