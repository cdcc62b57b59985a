/*
 * Builds OAuth 1.0a Authorization headers. Percent-encoding and form-parameter recovery are
 * separate helpers; the header function gathers query, form and oauth_* parameters, encodes and
 * sorts them into a signature base string, signs it with a key made from the two secrets, and
 * emits the oauth_* values plus the signature.
 */
package com.calrolin.engine

import com.calrolin.model.HttpMethod
import com.calrolin.model.OAuth1Config
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** RFC 3986 percent-encoding as OAuth 1.0 requires: only `A-Z a-z 0-9 - . _ ~` stay as they are. */
fun oauth1PercentEncode(value: String): String = buildString {
    for (b in value.toByteArray(Charsets.UTF_8)) {
        val c = (b.toInt() and 0xff).toChar()
        // Works on UTF-8 bytes, and %X prints a byte as its unsigned value, so é becomes %C3%A9
        // and a space %20, never +.
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "-._~") append(c) else append("%%%02X".format(b))
    }
}

/**
 * The form fields of a form-encoded [body] as the executor sends them: a JSON object's fields, else
 * the `k=v&...` pairs decoded.
 */
fun oauth1FormParams(body: String): List<Pair<String, String>> =
    jsonObjectFormFields(body) ?: body.split('&').filter { it.isNotEmpty() }.map {
        // URLDecoder also turns + into a space; a pair with no = becomes a name with an empty
        // value, and empty segments from && are dropped.
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
            URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

/**
 * The OAuth 1.0a `Authorization` header value for one request. The signature base string covers
 * the method, the URL without its query, and every query parameter (those in [url] and
 * [queryParams]), the [formParams] and the `oauth_*` parameters; `realm` is sent but not signed.
 * The signature method is HMAC-SHA1, RSA-SHA1 (PKCS#8 PEM private key) or PLAINTEXT; anything
 * else signs with HMAC-SHA1.
 */
fun oauth1AuthorizationHeader(
    creds: Oauth1Credentials,
    method: HttpMethod,
    url: String,
    queryParams: Map<String, String>,
    formParams: List<Pair<String, String>>,
    timestamp: String = (System.currentTimeMillis() / 1000).toString(),
    nonce: String = randomStateHex(),
): String {
    val httpUrl = url.toHttpUrlOrNull() ?: throw IllegalArgumentException("OAuth 1.0: invalid URL $url")
    val signatureMethod = creds.signatureMethod
        .takeIf { it == OAuth1Config.SIGNATURE_RSA_SHA1 || it == OAuth1Config.SIGNATURE_PLAINTEXT }
        ?: OAuth1Config.SIGNATURE_HMAC_SHA1
    val oauthParams = buildList {
        add("oauth_consumer_key" to creds.consumerKey)
        // A blank token, callback or verifier is left out of both the signature and the header
        // rather than sent empty.
        if (creds.token.isNotBlank()) add("oauth_token" to creds.token)
        add("oauth_signature_method" to signatureMethod)
        add("oauth_timestamp" to timestamp)
        add("oauth_nonce" to nonce)
        add("oauth_version" to "1.0")
        if (creds.callback.isNotBlank()) add("oauth_callback" to creds.callback)
        if (creds.verifier.isNotBlank()) add("oauth_verifier" to creds.verifier)
    }
    val urlQuery = (0 until httpUrl.querySize).map {
        // A bare ?flag has a null value, so it is signed as flag with an empty value.
        httpUrl.queryParameterName(it) to httpUrl.queryParameterValue(it).orEmpty()
    }
    // Parameters are sorted by encoded name, then encoded value (RFC 5849 §3.4.1.3.2).
    val normalized = (urlQuery + queryParams.toList() + formParams + oauthParams)
        .map { (k, v) -> oauth1PercentEncode(k) to oauth1PercentEncode(v) }
        .sortedWith(compareBy({ it.first }, { it.second }))
        .joinToString("&") { "${it.first}=${it.second}" }
    // The scheme's default port is omitted: an https URL on 443 signs without a port, while one on
    // 8443 keeps :8443.
    val port = if (httpUrl.port == HttpUrl.defaultPort(httpUrl.scheme)) "" else ":${httpUrl.port}"
    val baseUri = "${httpUrl.scheme}://${httpUrl.host}$port${httpUrl.encodedPath}"
    // encodedPath is encoded once more here, so a %20 in the path appears as %2520 in the base
    // string.
    val baseString = listOf(method.name, baseUri, normalized).joinToString("&") { oauth1PercentEncode(it) }
    // An empty token secret still leaves the & separator, giving consumerSecret& as the key.
    val key = oauth1PercentEncode(creds.consumerSecret) + "&" + oauth1PercentEncode(creds.tokenSecret)

    val signature = when (signatureMethod) {
        // PLAINTEXT sends the key itself as the signature, percent-encoded once more when the
        // header is built.
        OAuth1Config.SIGNATURE_PLAINTEXT -> key
        OAuth1Config.SIGNATURE_RSA_SHA1 -> {
            require(creds.privateKey.isNotBlank()) { "OAuth 1.0: RSA-SHA1 needs a private key" }
            // Dropping the dashed BEGIN and END lines leaves Base64 that the MIME decoder reads
            // across line breaks; the decoded bytes must be PKCS#8.
            val der = Base64.getMimeDecoder().decode(creds.privateKey.replace(Regex("-----[A-Z ]+-----"), ""))
            val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
            Signature.getInstance("SHA1withRSA").run {
                initSign(privateKey)
                update(baseString.toByteArray(Charsets.UTF_8))
                Base64.getEncoder().encodeToString(sign())
            }
        }
        else -> Mac.getInstance("HmacSHA1").run {
            init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
            Base64.getEncoder().encodeToString(doFinal(baseString.toByteArray(Charsets.UTF_8)))
        }
    }

    // realm is a plain quoted string; every oauth_* value goes percent-encoded.
    val realm = if (creds.realm.isNotBlank()) "realm=\"${creds.realm}\", " else ""
    // oauth_signature comes last, after the signed oauth_* parameters, with every value quoted and
    // percent-encoded.
    return "OAuth " + realm + (oauthParams + ("oauth_signature" to signature))
        .joinToString(", ") { (k, v) -> "$k=\"${oauth1PercentEncode(v)}\"" }
}
