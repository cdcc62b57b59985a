/*
 * Sets up a send test. The constructor starts a loopback server right away, the test writes
 * project files with file, and start then resolves the folder and builds the engine and state.
 * open and send use those lateinit fields, so they must follow start. send waits for a new Done or
 * Error, and close shuts down the engine only if start ran, then stops the server. reply answers
 * an exchange in one call.
 */
package com.calrolin.ui

import com.calrolin.engine.AppEngine
import com.calrolin.engine.ExecutionState
import com.calrolin.engine.NotificationCenter
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.engine.requestNodes
import com.calrolin.workspace.WorkspaceResolver
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * A project in [dir] ("demo", its files written with [file]), a server on 127.0.0.1 answering
 * with [handler], and the engine and state that [start] wires as MainApplication does.
 */
class SendFixture(private val dir: File, handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // use closes each exchange once the handler returns, even if it throws.
        createContext("/") { exchange -> exchange.use(handler) }
        // One thread per exchange, so a held reply does not hold up the next request.
        executor = Executors.newCachedThreadPool()
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"
    val space = File(dir, "demo")
    lateinit var engine: AppEngine
    lateinit var state: AppState

    fun file(path: String, text: String) {
        File(space, path).apply { parentFile.mkdirs() }.writeText(text)
    }

    fun start(): AppState {
        // A test can write its own workspace.json first, with limits such as formatBodyCharsMax;
        // only when none exists is the plain one written.
        if (!File(space, "workspace.json").exists()) file("workspace.json", """{"name": "Demo"}""")
        val resolved = WorkspaceResolver.resolve(dir)!!
        val notifications = NotificationCenter()
        engine = AppEngine(WorkspaceSyncEngine(resolved.selectedSpace.directory, resolved.spaces, resolved.selectedSpace, notifications), notifications)
        state = AppState(engine)
        return state
    }

    /** Opens the request [id] in a tab, as a click in the tree does. */
    fun open(id: String) = state.selectRequest(engine.workspaceState.value.collectionRoot.requestNodes().first { it.request?.id == id })

    /** Sends the active tab, as the Send control does, and waits for the run's outcome. */
    fun send(): ExecutionState {
        val before = engine.executionState.value
        state.executeCurrentRequest()
        return runBlocking {
            // Identity with the earlier state is ruled out, so a Done left over from a previous
            // send is not taken as this run's outcome.
            withTimeout(60_000) { engine.executionState.first { it !== before && (it is ExecutionState.Done || it is ExecutionState.Error) } }
        }
    }

    override fun close() {
        // Lets close run even in a test that failed before start.
        if (::engine.isInitialized) engine.shutdown()
        server.stop(0)
    }
}

/** Replies [code] with [body] and the [headers] given. */
fun HttpExchange.reply(code: Int, body: String, vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    val bytes = body.toByteArray()
    // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}
