/*
 * Checks HTTP Digest authentication in two ways. The first test runs HttpExecutor against a local
 * HttpServer. That server counts requests, parses the Authorization parameters, recomputes the
 * expected response with the one password it knows, and answers 200 or answers 401 with a
 * challenge. The second test checks how digestAuthorizationHeader chooses the hash and builds the
 * session form of HA1. hex prints each digest byte as two lowercase hex digits.
 */
package com.calrolin.engine

import com.calrolin.model.HttpMethod
import com.calrolin.model.RequestDefinition
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DigestAuthTest {
    private fun md5(text: String) = hex("MD5", text)
    private fun hex(algorithm: String, text: String) =
        MessageDigest.getInstance(algorithm).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun `a digest challenge is answered once and a refused answer is not retried`() {
        var attempts = 0
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            attempts++
            val auth = exchange.requestHeaders.getFirst("Authorization")
            // orEmpty covers the first request, which carries no Authorization header. That leaves
            // p empty, so the check fails and a challenge is sent. The regex accepts both quoted
            // and bare key=value pairs.
            val p = Regex("""(\w+)="?([^",]*)"?""").findAll(auth.orEmpty().removePrefix("Digest "))
                .associate { it.groupValues[1] to it.groupValues[2] }
            // The server's own RFC 7616 check with the one password it knows.
            val expected = md5(
                "${md5("alice:lab:secret")}:n0nce:${p["nc"]}:${p["cnonce"]}:auth:${md5("GET:${exchange.requestURI}")}",
            )
            // Both the hash over requestURI and this uri check include "?x=1". They pass only if
            // the executor adds the query map to the URL and signs the full path with its query
            // string.
            val ok = p["response"] == expected && p["uri"] == "/data?x=1"
            if (!ok) exchange.responseHeaders.add("WWW-Authenticate", """Digest realm="lab", nonce="n0nce", qop="auth"""")
            exchange.sendResponseHeaders(if (ok) 200 else 401, -1)
            exchange.close()
        }
        server.start()
        val executor = HttpExecutor()
        try {
            val def = RequestDefinition(id = "d", name = "D", method = HttpMethod.GET, url = "")
            val url = "http://127.0.0.1:${server.address.port}/data"
            fun send(password: String) = runBlocking {
                executor.execute(def, url, emptyMap(), null, mapOf("x" to "1"), digestAuth = DigestCredentials("alice", password))
            }

            // With the right password there are two requests: the unauthenticated one that draws
            // the challenge, and the answer to it. With a wrong password there are also two,
            // because the second 401 is returned as it is, with no third try.
            assertEquals(200, send("secret").statusCode)
            assertEquals(2, attempts)
            attempts = 0
            assertEquals(401, send("wrong").statusCode)
            assertEquals(2, attempts)
        } finally {
            executor.close()
            server.stop(0)
        }
    }

    @Test
    fun `the challenge's algorithm picks the hash, and a -sess one folds the nonces into HA1`() {
        // The client nonce is fixed to "c0", so the response is deterministic. The expected nc of
        // 00000001 is the count for the first use of a nonce.
        fun response(algorithm: String) = digestAuthorizationHeader(
            "alice", "secret", "GET", "/data", DigestChallenge("lab", "n0nce", "auth", null, algorithm), clientNonce = "c0",
        ).substringAfter("response=\"").substringBefore('"')
        val sha = { text: String -> hex("SHA-256", text) }
        assertEquals(sha("${sha("alice:lab:secret")}:n0nce:00000001:c0:auth:${sha("GET:/data")}"), response("SHA-256"))
        val sessionHa1 = md5("${md5("alice:lab:secret")}:n0nce:c0")
        assertEquals(md5("$sessionHa1:n0nce:00000001:c0:auth:${md5("GET:/data")}"), response("MD5-sess"))
    }
}
