/*
 * Tests the request editor's jobs on the sample project, each through a fresh SampleEditor on the
 * test's temp folder. A test opens a sample request by id and changes the draft as the editor
 * does. It then checks a derived value (resolved URL, wire request, dependency chain, OAuth 2
 * state) or the file written by saveCurrentRequest, read back with saved(). Round-trip tests
 * rebuild a draft with RequestDraft.from from the saved definition and compare it with the draft
 * that was saved. SampleEditor is shared with the Compose UI tests in this package.
 */
package com.calrolin.ui

import com.calrolin.engine.AppEngine
import com.calrolin.engine.DEFAULT_USER_AGENT
import com.calrolin.engine.DependencyChain
import com.calrolin.engine.MULTIPART_BOUNDARY_PLACEHOLDER
import com.calrolin.engine.NotificationCenter
import com.calrolin.engine.Oauth2Action
import com.calrolin.engine.Oauth2UiState
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.engine.requestNodes
import com.calrolin.model.AuthConfig
import com.calrolin.model.MultipartPart
import com.calrolin.model.OAuth1Config
import com.calrolin.model.OAuth2Config
import com.calrolin.model.RequestDefinition
import com.calrolin.ui.components.WireHeader
import com.calrolin.ui.components.wireHeaders
import com.calrolin.ui.components.wireUrl
import com.calrolin.ui.state.AuthType
import com.calrolin.ui.state.BodyMode
import com.calrolin.ui.state.EditableKeyValue
import com.calrolin.ui.state.HttpVersion
import com.calrolin.ui.state.RequestDraft
import com.calrolin.ui.state.parseJsonTree
import com.calrolin.workspace.SampleSpaceExporter
import com.calrolin.workspace.WorkspaceResolver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The sample project exported into [dir] and opened as the app opens it. */
internal class SampleEditor(dir: File) : AutoCloseable {
    val engine: AppEngine
    val appState: AppState

    /**
     * Export must come first, because resolve reads the project files from disk.
     */
    init {
        SampleSpaceExporter.export(dir)
        val resolved = WorkspaceResolver.resolve(dir)!!
        val notifications = NotificationCenter()
        engine = AppEngine(WorkspaceSyncEngine(resolved.selectedSpace.directory, resolved.spaces, resolved.selectedSpace, notifications), notifications)
        appState = AppState(engine)
    }

    /**
     * Selects the node as a click in the tree does, so the request opens in a preview tab; first
     * throws if the sample has no request with that id.
     */
    fun open(id: String) =
        appState.selectRequest(engine.workspaceState.value.collectionRoot.requestNodes().first { it.request?.id == id })

    /** An edit as the editor makes it. */
    fun edit(transform: (RequestDraft) -> RequestDraft) {
        // Goes through the requestDraft setter, so the change gets the same tab handling as typing
        // in the editor.
        appState.requestDraft = transform(appState.requestDraft)
    }

    /** The active request as its file on disk holds it. */
    fun saved(): RequestDefinition =
        Json { ignoreUnknownKeys = true }.decodeFromString(RequestDefinition.serializer(), appState.activeTab!!.file.readText())

    override fun close() = engine.shutdown()
}

class RequestEditorJobsTest {
    @TempDir
    lateinit var dir: File
    /**
     * Lazy, so the sample is exported only after JUnit has set dir. close() touches editor, so
     * even a test that never used it builds one at teardown.
     */
    private val editor by lazy { SampleEditor(dir) }

    @AfterEach
    fun close() = editor.close()

    @Test
    fun `path variables follow the URL and resolve in the URL preview`() {
        editor.open("get-item-get")
        // withUrl, unlike a plain copy of url, rebuilds pathParamFields from the {{var.…}}
        // placeholders, in their order: id, then part.
        editor.edit { it.withUrl("http://127.0.0.1:1/items/{{var.id}}/{{var.part}}") }
        // Sets id to 7 and every other path variable to x, so the preview resolves to …/items/7/x.
        editor.edit { d -> d.copy(pathParamFields = d.pathParamFields.map { it.copy(value = if (it.key == "id") "7" else "x") }) }

        assertEquals(listOf("id", "part"), editor.appState.requestDraft.pathParamFields.map { it.key })
        assertEquals("http://127.0.0.1:1/items/7/x", editor.appState.resolvedUrl())
        // The first edit marks the preview tab dirty and pins it.
        val tab = editor.appState.activeTab!!
        assertTrue(tab.isDirty)
        assertFalse(tab.preview)
    }

    @Test
    fun `a disabled header is saved but not sent, a query row goes into the URL`() {
        editor.open("list-items-get")
        editor.edit {
            it.copy(
                url = "http://127.0.0.1:1/items",
                headerFields = it.headerFields + EditableKeyValue("X-Debug", "1", enabled = false),
                queryFields = it.queryFields + EditableKeyValue("q", "a b"),
            )
        }
        // wireRequest is what would be sent: disabled rows are dropped. The new query row is
        // appended after the sample's limit=10, and its space is encoded as %20.
        val wire = editor.appState.wireRequest()!!
        assertFalse("X-Debug" in wire.headers)
        assertEquals("http://127.0.0.1:1/items?limit=10&q=a%20b", wireUrl(wire))

        assertTrue(editor.appState.saveCurrentRequest())
        // The saved header map keeps the disabled X-Debug next to the sample's Accept header.
        assertEquals(mapOf("Accept" to "application/json", "X-Debug" to "1"), editor.saved().headers)
    }

    @Test
    fun `each body mode comes back from the saved file in the same mode with the same body`() {
        editor.open("create-item-post")
        // One two-byte file serves both the multipart file part and the binary body.
        val upload = File(dir, "upload.bin").apply { writeBytes(byteArrayOf(1, 2)) }
        // Each step switches mode through withBodyMode, then sets that mode's content; the raw
        // step keeps the request's current mode.
        val modes = listOf<(RequestDraft) -> RequestDraft>(
            { it.copy(body = "<a>1</a>") },
            { it.withBodyMode(BodyMode.Table).copy(bodyTree = parseJsonTree("""{"a":[1,{"b":null}]}""")!!) },
            { it.withBodyMode(BodyMode.GraphQL).copy(graphqlQuery = "query { me }", graphqlOperationName = "Me").withGraphqlVariables("""{"id": 1}""") },
            { it.withBodyMode(BodyMode.Multipart).copy(bodyParts = listOf(MultipartPart("note", value = "hi"), MultipartPart("draft", value = "off", enabled = false), MultipartPart("file", MultipartPart.TYPE_FILE, filePath = upload.path, fileName = "upload.bin"))) },
            { it.withBodyMode(BodyMode.Binary).copy(bodyFile = upload) },
        )
        // The steps run in order on the same draft; each one is saved and reopened before the
        // next.
        for (mode in modes) {
            editor.edit(mode)
            val draft = editor.appState.requestDraft
            assertTrue(editor.appState.saveCurrentRequest())

            val reopened = RequestDraft.from(editor.saved())
            assertEquals(draft.bodyMode, reopened.bodyMode)
            assertEquals(draft.resolvedBody(), reopened.resolvedBody())
            assertEquals(draft.resolvedBodyParts(), reopened.resolvedBodyParts())
            // The draft's file is made absolute before comparing, so the reopened draft must give
            // back the same absolute path.
            assertEquals(draft.resolvedBodyFile()?.absoluteFile, reopened.resolvedBodyFile())
        }
    }

    @Test
    fun `each auth type saves the AuthConfig the send reads`() {
        editor.open("create-item-post")
        val oauth1 = OAuth1Config(consumerKey = "ck", signatureMethod = OAuth1Config.SIGNATURE_PLAINTEXT)
        val oauth2 = OAuth2Config(grantType = OAuth2Config.GRANT_PASSWORD, tokenUrl = "http://127.0.0.1:1/token", username = "u")
        // None saves no auth at all. authKeyInQuery true becomes addTo "query" for ApiKey, and
        // also for OAuth2.
        val expected = mapOf(
            AuthType.None to null,
            AuthType.Bearer to AuthConfig("bearer", token = "t"),
            AuthType.Basic to AuthConfig("basic", username = "u", password = "p"),
            AuthType.ApiKey to AuthConfig("apikey", key = "k", value = "v", addTo = "query"),
            AuthType.Digest to AuthConfig("digest", username = "u", password = "p"),
            AuthType.OAuth1 to AuthConfig("oauth1", oauth1 = oauth1),
            AuthType.OAuth2 to AuthConfig("oauth2", addTo = "query", oauth2 = oauth2),
        )
        // mapOf keeps insertion order, so the types are tried in the order listed.
        for ((type, auth) in expected) {
            // A save keeps only the active type's fields, so each type gets them again.
            editor.edit {
                // Every field is set on each pass, so each type finds its own fields filled
                // whatever the previous save dropped.
                it.copy(authType = type, authToken = "t", authUsername = "u", authPassword = "p", authKeyName = "k", authKeyValue = "v", authKeyInQuery = true, oauth1 = oauth1, oauth2 = oauth2)
            }
            assertTrue(editor.appState.saveCurrentRequest())
            // The type is the failure message, so a mismatch names the auth type at fault.
            assertEquals(auth, editor.saved().auth, "$type")
            assertEquals(type, RequestDraft.from(editor.saved()).authType)
        }
    }

    @Test
    fun `the OAuth 2 fetch-token action gets a token from the token URL`() {
        // Port 0 lets the OS pick a free port; the handler answers every token request with the
        // same JSON token.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/token") { exchange ->
            val reply = """{"access_token":"abc","token_type":"Bearer","expires_in":3600}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        try {
            editor.open("create-item-post")
            editor.edit {
                it.copy(authType = AuthType.OAuth2, oauth2 = OAuth2Config(tokenUrl = "http://127.0.0.1:${server.address.port}/token", clientId = "c"))
            }
            // The fetch runs in the background; the wait below accepts either end state, so a
            // failure shows up in the assertion rather than as a timeout.
            editor.appState.runOauth2Action(Oauth2Action.FetchToken)
            val state = runBlocking { withTimeout(10_000) { editor.engine.oauth2State.first { it is Oauth2UiState.Ready || it is Oauth2UiState.Failed } } }
            assertEquals(Oauth2UiState.Ready("Token acquired."), state)
        } finally {
            // Stops the server with no grace period even when the test fails.
            server.stop(0)
        }
    }

    @Test
    fun `script lines are saved line by line`() {
        editor.open("list-items-get")
        editor.edit { it.copy(preScriptLines = listOf("# before"), postScriptLines = listOf("saveVariable(\"n\", response.body.count)", "clearScriptVariables()")) }
        assertTrue(editor.appState.saveCurrentRequest())

        // Script lines are saved as separate list entries, unchanged.
        assertEquals(listOf("# before"), editor.saved().preScriptLines)
        assertEquals(listOf("saveVariable(\"n\", response.body.count)", "clearScriptVariables()"), editor.saved().postScriptLines)
    }

    @Test
    fun `settings are saved with the timeout kept within its bounds`() {
        editor.open("list-items-get")
        // 500 ms is below the timeout's floor; the save stores 1,000 ms instead.
        editor.edit { it.copy(httpVersion = HttpVersion.Http11, followRedirects = true, cookiesEnabled = true, timeoutMs = 500) }
        assertTrue(editor.appState.saveCurrentRequest())

        val settings = editor.saved().settings!!
        // Http11 is written as "http/1.1" and, below, reopens as Http11.
        assertEquals(listOf("http/1.1", true, true, 1_000), listOf(settings.httpVersion, settings.followRedirects, settings.cookiesEnabled, settings.timeoutMs))
        assertEquals(HttpVersion.Http11, RequestDraft.from(editor.saved()).httpVersion)
    }

    @Test
    fun `dependencies are picked by folder, sent on demand, and a missing one makes the chain invalid`() {
        editor.open("get-item-get")
        // The request being edited is not among the options; both remaining sample requests have
        // an empty folder.
        val options = editor.appState.dependencyOptions(editor.engine.workspaceState.value.collectionRoot)
        assertEquals(setOf("list-items-get" to "", "create-item-post" to ""), options.map { it.id to it.folder }.toSet())
        // Get item's saved dependency on Create item resolves into a chain of one.
        assertEquals(listOf("Create item"), (editor.appState.activeDependencyChain() as DependencyChain.Resolved).dependencies.map { it.name })

        val before = editor.appState.activeTab!!.sendWithDependencies
        editor.appState.toggleSendWithDependencies()
        // The toggle flips the tab's flag whatever its starting value.
        assertEquals(!before, editor.appState.activeTab!!.sendWithDependencies)

        // Adding an id that no request has makes the whole chain Invalid, with a message naming
        // the request and the id.
        editor.edit { it.copy(dependencies = it.dependencies + "gone") }
        val chain = assertIs<DependencyChain.Invalid>(editor.appState.activeDependencyChain())
        assertEquals("\"Get item\" depends on \"gone\", but no request has that id.", chain.message)
    }

    @Test
    fun `the wire of a multipart request marks the headers the app adds`() {
        editor.open("create-item-post")
        editor.edit {
            // Only the token is set; the Authorization header below comes from the request's
            // existing auth type with this token.
            it.withBodyMode(BodyMode.Multipart).copy(url = "http://127.0.0.1:1/items", authToken = "t0k", bodyParts = listOf(MultipartPart("a", value = "1")))
        }
        val wire = editor.appState.wireRequest()!!

        // The list is compared as a whole, so order matters: User-Agent, then Authorization, then
        // Content-Type, each flagged as injected by the app.
        assertEquals(
            listOf(
                WireHeader("User-Agent", DEFAULT_USER_AGENT, injected = true),
                WireHeader("Authorization", "Bearer t0k", injected = true),
                WireHeader("Content-Type", MULTIPART_BOUNDARY_PLACEHOLDER, injected = true),
            ),
            wireHeaders(wire, null),
        )
    }
}
