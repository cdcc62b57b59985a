/*
 * Tests the keyboard shortcuts. appShortcutFor maps a key event to an AppShortcut, and
 * handleAppShortcut applies one to AppState. testEngine builds a real AppEngine on a temporary
 * project, so the Ctrl+W test goes through actual tab and close-prompt state. The engine is shut
 * down in finally.
 */
package com.calrolin.ui

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.calrolin.engine.AppEngine
import com.calrolin.engine.NotificationCenter
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.engine.requestNodes
import com.calrolin.workspace.WorkspaceResolver
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** An engine on a one-request project in [spacesDir], wired as MainApplication wires it. */
internal fun testEngine(spacesDir: File): AppEngine {
    // The project is the smallest one the resolver accepts: a workspace.json naming it and one
    // request file under collections.
    val space = File(spacesDir, "demo")
    File(space, "workspace.json").apply { parentFile.mkdirs() }.writeText("""{"name": "Demo"}""")
    File(space, "collections/ping.json").apply { parentFile.mkdirs() }
        .writeText("""{"id": "ping", "name": "Ping", "method": "GET", "url": "http://127.0.0.1:1/ping"}""")
    // The !! makes the test fail at once if the folder does not resolve to a project.
    val resolved = WorkspaceResolver.resolve(spacesDir)!!
    val notifications = NotificationCenter()
    // The same NotificationCenter is passed to both the sync engine and AppEngine, so they share
    // one history.
    return AppEngine(WorkspaceSyncEngine(resolved.selectedSpace.directory, resolved.spaces, resolved.selectedSpace, notifications), notifications)
}

@OptIn(InternalComposeUiApi::class)
class AppShortcutsTest {
    @TempDir
    lateinit var spacesDir: File

    /**
     * Builds a key event with Ctrl held; the event type defaults to key-down.
     */
    private fun ctrl(key: Key, type: KeyEventType = KeyEventType.KeyDown) = KeyEvent(key, type, isCtrlPressed = true)

    @Test
    fun `Ctrl+Enter, Ctrl+S, Ctrl+F and Ctrl+W map to their shortcuts, plain keys and key-ups to none`() {
        assertEquals(AppShortcut.Send, appShortcutFor(ctrl(Key.Enter)))
        assertEquals(AppShortcut.Send, appShortcutFor(ctrl(Key.NumPadEnter)))
        assertEquals(AppShortcut.Save, appShortcutFor(ctrl(Key.S)))
        assertEquals(AppShortcut.FindInBody, appShortcutFor(ctrl(Key.F)))
        assertEquals(AppShortcut.CloseTab, appShortcutFor(ctrl(Key.W)))
        // Meta with S also maps to Save, so Cmd works as well as Ctrl.
        assertEquals(AppShortcut.Save, appShortcutFor(KeyEvent(Key.S, KeyEventType.KeyDown, isMetaPressed = true)))
        assertNull(appShortcutFor(KeyEvent(Key.S, KeyEventType.KeyDown)))
        // Only key-down events map to a shortcut; a key-up with Ctrl held gives none.
        assertNull(appShortcutFor(ctrl(Key.S, KeyEventType.KeyUp)))
    }

    @Test
    fun `Ctrl+W closes the tab, but passes while the close prompt of an edited tab is open`() {
        val engine = testEngine(spacesDir)
        try {
            val state = AppState(engine)
            val node = engine.workspaceState.value.collectionRoot.requestNodes().single()
            state.openRequestPinned(node)
            // Changing the draft's URL makes the open tab edited, so closing it has to ask first.
            state.requestDraft = state.requestDraft.copy(url = "http://127.0.0.1:1/edited")

            // The first Ctrl+W is handled, but it opens the close prompt instead of closing the
            // edited tab.
            assertEquals(true, handleAppShortcut(state, ctrl(Key.W)))
            assertNotNull(state.pendingClose)
            // The prompt is open: the key goes on to the dialog, and the tab stays.
            assertFalse(handleAppShortcut(state, ctrl(Key.W)))
            assertNotNull(state.activeTab)

            // discardAndClose drops the edit and closes the tab, so no tab is left active.
            state.discardAndClose()
            assertNull(state.activeTab)
        } finally {
            engine.shutdown()
        }
    }
}
