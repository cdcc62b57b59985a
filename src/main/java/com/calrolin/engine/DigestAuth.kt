package com.calrolin.engine

import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/** The parameters of a `WWW-Authenticate: Digest` challenge. */
data class DigestChallenge(
    val realm: String,
    val nonce: String,
    val qop: String?,
    val opaque: String?,
    val algorithm: String?,
)

/** Resolved Digest Auth username and password. */
data class DigestCredentials(val username: String, val password: String)

/**
 * Answers a 401 `WWW-Authenticate: Digest` challenge with [credentials]. A failed request that
 * already carried `Authorization` means the answer was refused, so it gives up instead of looping.
 */
class DigestAuthenticator(private val credentials: DigestCredentials) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        val request = response.request
        if (request.header("Authorization") != null) return null
        val challenge = response.headers("WWW-Authenticate").firstNotNullOfOrNull(::parseDigestChallenge)
            ?: return null
        // The digest covers the request-target as sent: encoded path plus query.
        val uri = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
        val header = digestAuthorizationHeader(credentials.username, credentials.password, request.method, uri, challenge)
        return request.newBuilder().header("Authorization", header).build()
    }
}

fun parseDigestChallenge(header: String): DigestChallenge? {
    if (!header.startsWith("Digest", ignoreCase = true)) return null
    // Group 2 holds a quoted value and group 3 a bare token. Keys are lowercased so "Realm" and
    // "realm" match.
    val params = challengeParam.findAll(header.substringAfter("Digest"))
        .associate { it.groupValues[1].lowercase() to (it.groupValues[2].ifEmpty { it.groupValues[3] }) }
    // Without realm and nonce no response can be computed, so the header counts as unparseable.
    val realm = params["realm"] ?: return null
    val nonce = params["nonce"] ?: return null
    return DigestChallenge(realm, nonce, params["qop"], params["opaque"], params["algorithm"])
}

/**
 * A Digest authorization header answering [challenge]. Only the `auth` qop is supported; when it is not
 * offered, the qop-less response is computed instead.
 */
fun digestAuthorizationHeader(
    username: String,
    password: String,
    method: String,
    uri: String,
    challenge: DigestChallenge,
    nonceCount: String = "00000001",
    clientNonce: String = generateClientNonce(),
): String {
    val algorithm = challenge.algorithm ?: "MD5"
    // The challenge's algorithm names the hash (RFC 7616); a "-sess" variant folds nonce and cnonce into HA1.
    val hashName = algorithm.uppercase().removeSuffix("-SESS").replace("SHA-512-256", "SHA-512/256")
    val hash = { text: String -> hashHex(hashName, text) }
    val userHash = hash("$username:${challenge.realm}:$password")
    val ha1 = if (algorithm.endsWith("-sess", ignoreCase = true)) hash("$userHash:${challenge.nonce}:$clientNonce") else userHash
    val ha2 = hash("$method:$uri")
    // From an offered list such as "auth, auth-int", only "auth" is picked.
    val offeredQop = challenge.qop?.split(',')?.map { it.trim() }?.firstOrNull { it == "auth" }
    val response = if (offeredQop != null) {
        hash("$ha1:${challenge.nonce}:$nonceCount:$clientNonce:$offeredQop:$ha2")
    } else {
        hash("$ha1:${challenge.nonce}:$ha2")
    }

    return buildString {
        append("Digest username=\"$username\"")
        append(", realm=\"${challenge.realm}\"")
        append(", nonce=\"${challenge.nonce}\"")
        append(", uri=\"$uri\"")
        append(", response=\"$response\"")
        // qop and nc go unquoted, while cnonce is quoted.
        if (offeredQop != null) append(", qop=$offeredQop, nc=$nonceCount, cnonce=\"$clientNonce\"")
        challenge.opaque?.let { append(", opaque=\"$it\"") }
        append(", algorithm=$algorithm")
    }
}

private fun generateClientNonce(): String {
    val bytes = ByteArray(8)
    SecureRandom().nextBytes(bytes)
    // 8 random bytes give 16 lowercase hex characters.
    return bytes.joinToString("") { "%02x".format(it) }
}

private fun hashHex(algorithm: String, text: String): String =
    MessageDigest.getInstance(algorithm)
        .digest(text.toByteArray(Charsets.ISO_8859_1))
        .joinToString("") { "%02x".format(it) }

private val challengeParam = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]+))""")
