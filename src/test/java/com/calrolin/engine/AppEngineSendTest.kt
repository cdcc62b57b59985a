package com.calrolin.engine

import com.calrolin.workspace.WorkspaceResolver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppEngineSendTest {
    @TempDir
    lateinit var spacesDir: File

    @Test
    fun `a request from the workspace is sent with its selector and var templates resolved`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val reply = "${exchange.requestURI} ${exchange.requestHeaders.getFirst("X-Env")}".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        try {
            val space = File(spacesDir, "demo")
            File(space, "workspace.json").apply { parentFile.mkdirs() }.writeText("""{"name": "Demo"}""")
            File(space, "selectors/env.json").apply { parentFile.mkdirs() }.writeText(
                """{"id": "env", "name": "Env", "options": [
                  {"value": "prod", "label": "Prod", "variables": {"base": "http://127.0.0.1:1"}},
                  {"value": "local", "label": "Local", "variables": {"base": "http://127.0.0.1:${server.address.port}"}}]}""",
            )
            File(space, "collections/ping.json").apply { parentFile.mkdirs() }.writeText(
                """{"id": "ping", "name": "Ping", "method": "GET",
                  "url": "{{selector.env.base}}/ping?who={{var.who}}", "headers": {"X-Env": "{{selector.env}}"}}""",
            )

            // Wired as the app wires it.
            val resolved = WorkspaceResolver.resolve(spacesDir)!!
            val notifications = NotificationCenter()
            val sync = WorkspaceSyncEngine(resolved.selectedSpace.directory, resolved.spaces, resolved.selectedSpace, notifications)
            val engine = AppEngine(sync, notifications)
            try {
                val request = engine.workspaceState.value.collectionRoot.allRequests().single()
                engine.executeRequest(request, mapOf("env" to "local"), customVars = mapOf("who" to "me"))
                val done = runBlocking {
                    withTimeout(10_000) { engine.executionState.first { it is ExecutionState.Done || it is ExecutionState.Error } }
                }
                done as ExecutionState.Done
                assertEquals(200, done.response.statusCode)
                assertEquals("/ping?who=me local", done.response.body)
                assertEquals(done.response, engine.requestCache.getHistory("ping").first().response)
            } finally {
                engine.shutdown()
            }
        } finally {
            server.stop(0)
        }
    }
}
