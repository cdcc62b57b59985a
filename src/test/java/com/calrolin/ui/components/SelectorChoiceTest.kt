/*
 * Checks that a selector choice is remembered per project across restarts. open() wires an
 * AppState as the main window does, with one SpaceStateStore kept in the temp folder and shared by
 * both opens. It runs resetOnSpaceChange and applyWorkspaceDefaults after each open or project
 * switch. A choice made in one project must not leak into another, must come back after a new
 * engine starts, and must feed the resolved URL of a request.
 */
package com.calrolin.ui.components

import com.calrolin.engine.AppEngine
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.engine.requestNodes
import com.calrolin.ui.AppState
import com.calrolin.ui.resetOnSpaceChange
import com.calrolin.workspace.SampleSpaceExporter
import com.calrolin.workspace.SpaceStateStore
import com.calrolin.workspace.WorkspaceResolver
import java.io.File
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SelectorChoiceTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a chosen option survives a restart and resolves the request's url`() {
        val spaces = File(dir, "spaces")
        SampleSpaceExporter.export(spaces)
        // The copy gives a second project with the same selectors, so choices in the two can be
        // told apart.
        File(spaces, "sample-api").copyRecursively(File(spaces, "copy"))
        val states = SpaceStateStore(File(dir, "state"))
        // Wired as the main window wires it; the selectors bar runs the reset and the defaults.
        fun open(): AppState {
            val resolved = WorkspaceResolver.resolve(spaces)!!
            val engine = AppEngine(WorkspaceSyncEngine(resolved.selectedSpace.directory, resolved.spaces, resolved.selectedSpace))
            return AppState(engine, spaceState = states).apply {
                resetOnSpaceChange()
                applyWorkspaceDefaults(engine.workspaceState.value)
            }
        }

        val first = open()
        assertEquals("copy", first.engine.activeSpace.value.id)
        assertEquals(mapOf("environment" to "local"), first.selectorValues)
        first.setSelectorValue("environment", "staging")
        // Another project starts from its own default, not from this choice.
        first.switchSpace("sample-api")
        // After a switch the same reset and defaults run again, as the selectors bar would run
        // them.
        first.resetOnSpaceChange()
        first.applyWorkspaceDefaults(first.engine.workspaceState.value)
        assertEquals(mapOf("environment" to "local"), first.selectorValues)
        // The first engine is shut down before the second open, so both never run at once.
        first.engine.shutdown()

        val second = open()
        try {
            assertEquals(mapOf("environment" to "staging"), second.selectorValues)
            second.selectRequest(second.engine.workspaceState.value.collectionRoot.requestNodes().first { it.request?.id == "list-items-get" })
            // The staging choice supplies the host in the request's URL.
            assertEquals("http://127.0.0.1:8081/items", second.resolvedUrl())
        } finally {
            second.engine.shutdown()
        }
    }
}
