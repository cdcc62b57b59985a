/*
 * End-to-end send tests, each with a SendFixture whose handler plays the server and checks or
 * echoes what the engine put on the wire. The tests cover send-time resolution of selectors,
 * secrets, a kts script and digest auth, and a dependency chain that fails. They also cover the
 * project's cap on body formatting, cookies and secret masking, and history limits. Assertions
 * read the engine's outcome, chain progress, failures and request cache after the send.
 */
package com.calrolin.ui

import com.calrolin.engine.ChainStepStatus
import com.calrolin.engine.ExecutionState
import com.calrolin.engine.responseStateFor
import com.calrolin.ui.components.MAX_HIGHLIGHT_CHARS
import com.calrolin.ui.components.SecretsView
import com.calrolin.ui.components.followFormatBodyCap
import com.calrolin.ui.components.formatBodyCharsMaxSource
import com.calrolin.ui.components.renderBody
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SendJobsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lowercase hex, two digits per byte, the form that digest auth hashes use.
     */
    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun `a selector, secrets, a kts script and digest auth all resolve at send time`() {
        SendFixture(dir) { ex ->
            val p = Regex("""(\w+)="?([^",]*)"?""").findAll(ex.requestHeaders.getFirst("Authorization").orEmpty())
                .associate { it.groupValues[1] to it.groupValues[2] }
            // The server's own RFC 7616 check, with the password it knows.
            val ok = p["response"] == md5("${md5("alice:lab:pw-9")}:n0nce:${p["nc"]}:${p["cnonce"]}:auth:${md5("GET:${ex.requestURI}")}")
            if (!ok) ex.responseHeaders.add("WWW-Authenticate", """Digest realm="lab", nonce="n0nce", qop="auth"""")
            // The body echoes the path with query and the X-Token header, so one assertion checks
            // the resolved URL and the secret.
            ex.reply(if (ok) 200 else 401, "${ex.requestURI} ${ex.requestHeaders.getFirst("X-Token")}")
        }.use { f ->
            f.file("selectors/env.json", """{"id": "env", "name": "Env", "options": [{"value": "local", "label": "Local", "variables": {"base": "${f.base}"}}]}""")
            // The script sets tag from the request's method, so a GET gives "from-GET".
            f.file("scripts/stamp.kts", """result.set("tag", "from-" + context.method)""")
            f.file(
                "collections/secure.json",
                """{"id": "secure", "name": "Secure", "method": "GET", "url": "{{selector.env.base}}/secure?tag={{script.tag}}",
                  "headers": {"X-Token": "{{secrets.API_TOKEN}}"},
                  "auth": {"type": "digest", "username": "alice", "password": "{{secrets.PW}}"},
                  "preScriptLines": ["runScript(\"stamp.kts\")"]}""",
            )
            val state = f.start()
            // Secrets go into the engine's store for this space after start, but before the send
            // that resolves them.
            f.engine.secretsStore.put(f.space, "API_TOKEN", "tok-1")
            f.engine.secretsStore.put(f.space, "PW", "pw-9")
            // The selector must be set before sending, or {{selector.env.base}} has no value.
            state.setSelectorValue("env", "local")
            f.open("secure")

            val done = assertIs<ExecutionState.Done>(f.send())
            assertEquals(200, done.response.statusCode)
            assertEquals("/secure?tag=from-GET tok-1", done.response.body)
        }
    }

    @Test
    fun `a chain stops at its failing step, skips the rest and asks for the history`() {
        // The socket is bound to a free port and closed right away, so nothing listens there and
        // the login call fails.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        SendFixture(dir) { it.reply(200, "me") }.use { f ->
            f.file("collections/login.json", """{"id": "login", "name": "Login", "method": "POST", "url": "http://127.0.0.1:$closedPort/login"}""")
            f.file("collections/me.json", """{"id": "me", "name": "Me", "method": "GET", "url": "${f.base}/me", "settings": {"dependencies": ["login"]}}""")
            val state = f.start()
            f.open("me")
            // Turns on sending with dependencies, so login runs before me.
            state.toggleSendWithDependencies()

            val error = assertIs<ExecutionState.Error>(f.send())
            assertTrue(error.message.startsWith("Dependency \"Login\" failed"), error.message)
            assertEquals(error.message, f.engine.lastFailures.value.getValue("me").message)
            val chain = f.engine.chainProgress.value!!
            // Login failed, so me was skipped without being sent.
            assertEquals(listOf(ChainStepStatus.Failed, ChainStepStatus.Skipped), chain.steps.map { it.status })
            // What the panel does with the chain: the failed step's run is in the global history.
            val signal = state.showGlobalHistorySignal
            // The panel's step: one failed step bumps the signal by exactly one.
            state.requestHistoryIfChainFailed(chain, f.engine.executionOwner.value)
            assertEquals(signal + 1, state.showGlobalHistorySignal)
            // Only the failed login run reached the global history.
            assertEquals("login", f.engine.requestCache.getGlobalHistory().single().response.requestId)
        }
    }

    @Test
    fun `a body over the project's format cap shows as it came, a shorter one pretty-printed`() {
        val long = """{"items": [1, 2, 3], "name": "long enough"}"""
        SendFixture(dir) { it.reply(200, if (it.requestURI.path == "/long") long else """{"a":1}""", "Content-Type" to "application/json") }.use { f ->
            f.file("workspace.json", """{"name": "Demo", "formatBodyCharsMax": 20}""")
            f.file("collections/long.json", """{"id": "long", "name": "Long", "method": "GET", "url": "${f.base}/long"}""")
            f.file("collections/short.json", """{"id": "short", "name": "Short", "method": "GET", "url": "${f.base}/short"}""")
            f.start()
            // followFormatBodyCap sets the shared formatBodyCharsMaxSource from the engine; the
            // finally block puts back the default, so later tests are not affected.
            followFormatBodyCap(f.engine)
            try {
                f.open("long")
                assertEquals(long, renderBody(assertIs<ExecutionState.Done>(f.send()).response.body).text)
                f.open("short")
                // Pretty-printing indents by four spaces.
                assertEquals("{\n    \"a\": 1\n}", renderBody(assertIs<ExecutionState.Done>(f.send()).response.body).text)
            } finally {
                formatBodyCharsMaxSource = { MAX_HIGHLIGHT_CHARS }
            }
        }
    }

    @Test
    fun `the Cookie header that went out is kept, and secrets in the headers are masked`() {
        SendFixture(dir) { ex ->
            ex.reply(200, "", "Set-Cookie" to "sid=abc; Path=/", "X-Echo" to ex.requestHeaders.getFirst("Authorization"))
        }.use { f ->
            f.file(
                "collections/c.json",
                """{"id": "c", "name": "C", "method": "GET", "url": "${f.base}/c",
                  "auth": {"type": "bearer", "token": "{{secrets.API_TOKEN}}"}, "settings": {"cookiesEnabled": true}}""",
            )
            f.start()
            f.engine.secretsStore.put(f.space, "API_TOKEN", "tok-1")
            f.open("c")

            // The first send has no cookie yet, so no Cookie header is recorded.
            assertNull(assertIs<ExecutionState.Done>(f.send()).response.sentCookieHeader)
            val second = assertIs<ExecutionState.Done>(f.send()).response
            // The second send carries the cookie from the first reply, recorded without its
            // attributes.
            assertEquals("sid=abc", second.sentCookieHeader)
            // hide = true makes render mask each secret's value with its name.
            val secrets = SecretsView(f.engine.secretsStore, f.engine.secretsStore.secrets.value, hide = true) {}
            // The echoed header carries the resolved token, so the secret is found among the
            // response headers.
            assertTrue(secrets.occursIn(second.headers.values.flatten().asSequence()))
            // Response header names are read in lowercase here.
            assertEquals("Bearer ***API_TOKEN***", secrets.render(second.headers.getValue("x-echo").single()))
        }
    }

    @Test
    fun `runs are kept per request up to the project's limit and across requests in the global history`() {
        // One counter numbers every reply across both requests, so the numbers show the global
        // order of runs.
        val count = AtomicInteger()
        SendFixture(dir) { it.reply(200, "${it.requestURI.path}#${count.incrementAndGet()}") }.use { f ->
            f.file("workspace.json", """{"name": "Demo", "requestHistoryMax": 2}""")
            f.file("collections/a.json", """{"id": "a", "name": "A", "method": "GET", "url": "${f.base}/a"}""")
            f.file("collections/b.json", """{"id": "b", "name": "B", "method": "GET", "url": "${f.base}/b"}""")
            f.start()
            f.open("a")
            repeat(3) { f.send() }
            f.open("b")
            f.send()

            val cache = f.engine.requestCache
            // Newest first, and a's first run has been dropped by the limit.
            assertEquals(listOf("/a#3", "/a#2"), cache.getHistory("a").map { it.response.body })
            // The global list holds three runs, so the per-request limit of 2 does not cap it.
            assertEquals(listOf("/b#4", "/a#3", "/a#2"), cache.getGlobalHistory().map { it.response.body })
            // Back on a, the panel shows a's last run while b still owns the live state.
            f.open("a")
            val e = f.engine
            // The live execution state is owned by b, so for a the shown state falls back to a's
            // newest run in its history.
            val shown = responseStateFor(f.state.selectedRequest?.id, e.executionState.value, e.executionOwner.value, cache.getHistory("a"), e.lastFailures.value)
            assertEquals("/a#3", assertIs<ExecutionState.Done>(shown).response.body)
        }
    }
}
