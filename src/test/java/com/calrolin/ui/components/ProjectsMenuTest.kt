/*
 * Exercises project management through AppState. The first test creates, switches to and deletes
 * projects while a request runs against a local server that holds every reply on a latch. That
 * shows deleting other projects leaves the running request alone, while deleting the open one
 * cancels it and erases its folder, secrets and saved state. The second test catches a reload
 * thread inside loadWorkspace, switches projects under it, and checks the late result does not
 * overwrite the new project's tree.
 */
package com.calrolin.ui.components

import com.calrolin.engine.AppEngine
import com.calrolin.engine.ExecutionState
import com.calrolin.engine.SecretsStore
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.model.HttpMethod
import com.calrolin.model.RequestDefinition
import com.calrolin.ui.AppState
import com.calrolin.workspace.SampleSpaceExporter
import com.calrolin.workspace.SpaceStateStore
import com.calrolin.workspace.WorkspaceCreator
import com.calrolin.workspace.WorkspaceResolver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProjectsMenuTest {
    @TempDir
    lateinit var spaces: File

    @Test
    fun `a project is created, opened and deleted, the open one last`() {
        val release = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            release.await(10, TimeUnit.SECONDS)
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        SampleSpaceExporter.export(spaces)
        val billing = WorkspaceCreator.create(spaces, "Billing")
        // What the menu's reload does: resolve again, build the engine, then switch to the new project.
        val resolved = WorkspaceResolver.resolve(spaces)!!
        assertEquals(listOf("Billing", "Sample API", "Sample Todos"), resolved.spaces.map { it.name })
        val sample = resolved.spaces.single { it.id == "sample-api" }
        val engine = AppEngine(WorkspaceSyncEngine(sample.directory, resolved.spaces, sample))
        val state = AppState(engine)
        try {
            // switchSpace takes the project's id, not its display name.
            state.switchSpace("billing")
            assertEquals(billing, engine.activeSpace.value.directory)
            // A secret and a saved selector choice are written so that the deletion below has
            // something of its own to erase.
            engine.secretsStore.put(billing, "KEY", "v")
            SpaceStateStore().update(billing) { it.copy(selectorValues = mapOf("env" to "dev")) }
            engine.executeRequest(RequestDefinition(id = "slow", name = "Slow", method = HttpMethod.GET, url = "http://127.0.0.1:${server.address.port}/"), emptyMap())
            // executeRequest returns before the request finishes, so the test waits for the state
            // flow to reach Loading.
            runBlocking { withTimeout(10_000) { engine.executionState.first { it == ExecutionState.Loading } } }

            // The other projects go without touching the open one's request.
            resolved.spaces.filter { it.directory != billing }.forEach { assertTrue(state.deleteProject(spaces, it)) }
            assertEquals(ExecutionState.Loading, engine.executionState.value)

            // Deleting the open project cancels its running request, which is why the state is
            // back to Idle.
            assertTrue(state.deleteProject(spaces, engine.activeSpace.value))
            assertEquals(ExecutionState.Idle, engine.executionState.value)
            assertFalse(billing.exists())
            assertTrue(SecretsStore().apply { loadFor(billing) }.keys().isEmpty())
            // Loading a deleted project's state yields the default, empty SpaceState.
            assertEquals(SpaceStateStore.SpaceState(), SpaceStateStore().load(billing))
            // With no project left the reload shows the invalid-folder window.
            assertNull(WorkspaceResolver.resolve(spaces))
        } finally {
            // Releasing the latch first frees the handler thread before the server and engine
            // stop.
            release.countDown()
            engine.shutdown()
            server.stop(0)
        }
    }

    @Test
    fun `a reload still loading when the project switches does not bring the old tree back`() {
        val old = WorkspaceCreator.create(spaces, "Old")
        WorkspaceCreator.create(spaces, "New")
        // A long body keeps the old project's load busy for a while.
        File(old, "collections/big.json").apply { parentFile.mkdirs() }
            .writeText("""{"id": "big", "name": "Big", "method": "POST", "url": "http://127.0.0.1/", "body": "${"x".repeat(10_000_000)}"}""")
        val resolved = WorkspaceResolver.resolve(spaces)!!
        val sync = WorkspaceSyncEngine(old, resolved.spaces, resolved.spaces.single { it.directory == old })
        // The reload's thread is seen inside loadWorkspace, then the project switches under it.
        fun loading() = Thread.getAllStackTraces().values.any { stack -> stack.any { it.methodName == "loadWorkspace" } }
        try {
            // scheduleReload runs the load on another thread, so the test waits until that thread
            // is inside loadWorkspace.
            sync.scheduleReload()
            runBlocking { withTimeout(10_000) { while (!loading()) delay(1) } }
            sync.switchWorkspace(resolved.spaces.single { it.name == "New" })
            // Waiting until no thread is in loadWorkspace means the old load has finished and had
            // its chance to publish.
            runBlocking { withTimeout(10_000) { while (loading()) delay(1) } }
            assertEquals("New", sync.workspaceState.value.config.name)
        } finally {
            sync.shutdown()
        }
    }
}
