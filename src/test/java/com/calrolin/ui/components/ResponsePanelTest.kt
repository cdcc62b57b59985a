/*
 * Tests the response panel and the helpers it uses. SendFixture runs a local HTTP server with the
 * handler given here and builds the app state over the files written with f.file. The Compose
 * tests then click Send and Cancel and wait on the engine's state flows. The panel redraws a frame
 * or two after a state change, so each check waits for its text rather than asserting at once. The
 * last tests call renderBody, linkAt and the shared browser preview server directly, with no UI.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.calrolin.engine.ExecutionState
import com.calrolin.engine.browserServedContentType
import com.calrolin.engine.opensInBrowser
import com.calrolin.ui.SendFixture
import com.calrolin.ui.reply
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class ResponsePanelTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `Send turns into Cancel while the request runs, and the panel shows the outcome or the failure`() {
        // Holds the /slow reply until the test counts down, so the request stays in Loading long
        // enough to be cancelled.
        val release = CountDownLatch(1)
        SendFixture(dir) { ex ->
            if (ex.requestURI.path == "/slow") release.await(30, TimeUnit.SECONDS)
            // Every reply is the five-byte body "hello", which the panel shows as 5 B.
            ex.reply(200, "hello", "Content-Type" to "text/plain")
        }.use { f ->
            f.file("collections/slow.json", """{"id": "slow", "name": "Slow", "method": "GET", "url": "${f.base}/slow"}""")
            f.file("collections/fast.json", """{"id": "fast", "name": "Fast", "method": "GET", "url": "${f.base}/fast"}""")
            // The pre-request script line cannot run, so this request fails before anything is
            // sent.
            f.file("collections/broken.json", """{"id": "broken", "name": "Broken", "method": "GET", "url": "${f.base}/fast", "preScriptLines": ["nonsense"]}""")
            val state = f.start()
            try {
                runComposeUiTest {
                    setContent { ResponsePanel(state, Modifier.fillMaxSize()) }
                    // Opening a request changes UI state, so it runs on the UI thread through
                    // runOnIdle.
                    runOnIdle { f.open("slow") }
                    onNodeWithText("Send").performClick()
                    waitUntil(timeoutMillis = 10_000) { f.engine.executionState.value is ExecutionState.Loading }
                    onNodeWithText("Cancel").performClick()
                    // Cancel takes effect at once, with the state Idle right after the click and
                    // no history entry for the cancelled request.
                    assertEquals(ExecutionState.Idle, f.engine.executionState.value)
                    assertTrue(f.engine.requestCache.getHistory("slow").isEmpty())
                    onNodeWithText("Send").assertExists()

                    runOnIdle { f.open("fast") }
                    onNodeWithText("Send").performClick()
                    waitUntil(timeoutMillis = 10_000) { f.engine.executionState.value is ExecutionState.Done }
                    // The panel follows the engine's state through a flow, a frame or two later.
                    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("200 OK").fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithText("5 B").assertExists()

                    runOnIdle { f.open("broken") }
                    onNodeWithText("Send").performClick()
                    // Failures are keyed by request id.
                    waitUntil(timeoutMillis = 10_000) { f.engine.lastFailures.value.containsKey("broken") }
                    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Failed").fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithText("Pre-request script failed", substring = true).assertExists()
                }
            } finally {
                // Frees the /slow handler, which otherwise blocks for up to 30 seconds.
                release.countDown()
            }
        }
    }

    @Test
    fun `find in body counts the matches, steps through them and flags a bad pattern`() {
        // The body holds "token" and "Token", so the search count shows whether case is ignored.
        SendFixture(dir) { it.reply(200, """{"a":"token","b":"Token"}""", "Content-Type" to "application/json") }.use { f ->
            f.file("collections/q.json", """{"id": "q", "name": "Q", "method": "GET", "url": "${f.base}/q"}""")
            val state = f.start()
            runComposeUiTest {
                setContent { ResponsePanel(state, Modifier.fillMaxSize()) }
                runOnIdle { f.open("q") }
                onNodeWithText("Send").performClick()
                waitUntil(timeoutMillis = 10_000) { f.engine.executionState.value is ExecutionState.Done }
                // What Ctrl+F does through handleAppShortcut.
                runOnIdle { state.requestFindInBody() }
                onNode(hasSetTextAction()).performTextInput("token")
                // Two matches for "token" mean the plain search ignores case, and the first match
                // is selected on its own.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1 of 2").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Next match").performClick()
                onNodeWithText("2 of 2").assertExists()
                // The ".*" toggle turns on regex mode, in which "(" does not compile.
                onNodeWithText(".*").performClick()
                onNode(hasSetTextAction()).performTextReplacement("(")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Invalid pattern").fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }

    @Test
    fun `a link in a formatted body is found under the pointer, with its escaped ampersands decoded`() {
        // The URL ends in "." and carries an escaped ampersand.
        val text = renderBody("""{"next": "https://example.test/items?page=2&amp;size=5."}""").text

        // The offset of "example" falls inside the URL. The link found there has &amp; decoded to
        // & and the trailing period left out.
        assertEquals("https://example.test/items?page=2&size=5", linkAt(text, text.indexOf("example"))?.url)
        // An offset on the key "next" is outside any link, so no link is returned.
        assertNull(linkAt(text, text.indexOf("next")))
    }

    @Test
    fun `a pretty-printed XML body keeps its escaped characters`() {
        // The single-quoted attribute comes out double-quoted, so its inner quotes become &quot;.
        // The existing escapes stay as they were, and child elements are indented by four spaces.
        assertEquals(
            "<a t=\"x &amp; &quot;y&quot;\">\n    <b>1 &lt; 2 &amp; 3</b>\n</a>",
            renderBody("""<a t='x &amp; "y"'><b>1 &lt; 2 &amp; 3</b></a>""").text,
        )
    }

    @Test
    fun `a body opens through the one shared preview server, which stops on exit`() {
        assertTrue(opensInBrowser("image/png"))
        assertFalse(opensInBrowser("application/zip"))
        // The served type is the one browserServedContentType derives, which the connection
        // reports as utf-8 even though iso-8859-1 was passed in.
        val address = browserPreview.publish("<h1>hi</h1>".toByteArray(), browserServedContentType("text/html; charset=iso-8859-1"), "page.html")
        val connection = address.toURL().openConnection() as HttpURLConnection
        assertEquals("text/html; charset=utf-8", connection.contentType)
        assertEquals("<h1>hi</h1>", connection.inputStream.readBytes().decodeToString())

        stopBrowserPreview()
        // Once the shared server has stopped, the same address refuses the connection and
        // responseCode throws an IOException.
        assertFailsWith<IOException> { (address.toURL().openConnection() as HttpURLConnection).responseCode }
    }
}
