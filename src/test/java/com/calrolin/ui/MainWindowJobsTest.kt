/*
 * Drives the main window's request and folder jobs against a small project that is written into a
 * temp folder before each test. These jobs are opening, pinning and closing tabs, saving,
 * renaming, moving, duplicating and deleting. setUp writes workspace.json and three request files,
 * one of which depends on another, then resolves the folder and builds the sync engine, AppEngine
 * and AppState in that order; tearDown shuts the engine down. Most checks read the files on disk
 * right after a call. Tree changes are awaited through workspaceState instead, because the sync
 * engine reloads on its own. Nodes are looked up by display name, so names in the fixture must
 * stay unique.
 */
package com.calrolin.ui

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.calrolin.engine.AppEngine
import com.calrolin.engine.NotificationCenter
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.model.CollectionNode
import com.calrolin.ui.components.CollectionSidebar
import com.calrolin.workspace.WorkspaceResolver
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The main window's jobs on a project in a temp folder, wired as MainApplication wires them. */
class MainWindowJobsTest {
    @TempDir
    lateinit var spacesDir: File
    private lateinit var engine: AppEngine
    private lateinit var appState: AppState
    /**
     * A getter rather than an initializer, because JUnit sets spacesDir only after the instance is
     * built; an initializer would read the lateinit field too early and throw.
     */
    private val collections get() = File(spacesDir, "demo/collections")

    private fun write(path: String, id: String, name: String, extra: String = "") =
        File(collections, path).apply { parentFile.mkdirs() }
            .writeText("""{"id": "$id", "name": "$name", "method": "GET", "url": "http://127.0.0.1/$id"$extra}""")

    @BeforeEach
    fun setUp() {
        File(spacesDir, "demo/workspace.json").apply { parentFile.mkdirs() }.writeText("""{"name": "Demo"}""")
        write("list-get.json", "list-get", "List")
        // Create lists list-get as a dependency; the rename and delete tests check that this entry
        // is rewritten or removed on disk.
        write("create-get.json", "create-get", "Create", """, "settings": {"dependencies": ["list-get"]}""")
        write("items/item-get.json", "item-get", "Item")
        // resolve is given spacesDir, which holds the single project "demo". A null result fails
        // setUp at once through the !! operator.
        val resolved = WorkspaceResolver.resolve(spacesDir)!!
        val notifications = NotificationCenter()
        // The sync engine and AppEngine share one NotificationCenter, as the app wires them.
        val sync = WorkspaceSyncEngine(resolved.selectedSpace.directory, resolved.spaces, resolved.selectedSpace, notifications)
        engine = AppEngine(sync, notifications)
        appState = AppState(engine)
    }

    @AfterEach
    fun tearDown() = engine.shutdown()

    /**
     * Flattens the tree so that each node is followed by all of its descendants, which lets a name
     * be found at any depth.
     */
    private fun List<CollectionNode>.flat(): List<CollectionNode> = flatMap { listOf(it) + it.children.flat() }
    /**
     * Reads the current snapshot. first throws if no node has that name, so a snapshot taken
     * before a reload fails here loudly instead of returning null.
     */
    private fun node(name: String) = engine.workspaceState.value.collectionRoot.flat().first { it.name == name }

    /** Waits for the sync engine's (debounced) reload to show [expected]. */
    private fun awaitTree(expected: (Set<String>) -> Boolean) = runBlocking {
        // Suspends until a tree snapshot's set of names passes the check; withTimeout fails the
        // test after 10 s if none does.
        withTimeout(10_000) { engine.workspaceState.first { ws -> expected(ws.collectionRoot.flat().map { it.name }.toSet()) } }
    }

    /**
     * Assigning requestDraft is how the editor records an edit, so this goes through the same path
     * that marks the tab dirty.
     */
    private fun editUrl(url: String) { appState.requestDraft = appState.requestDraft.copy(url = url) }
    @OptIn(InternalComposeUiApi::class)
    private fun ctrl(key: Key) = handleAppShortcut(appState, KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = true))
    /**
     * Returns everything after the first "dependencies" key, or "none" when the file has none. A
     * containment check on it therefore searches the dependency list and any text that follows it.
     */
    private fun dependenciesOnDisk(file: String) = File(collections, file).readText().substringAfter("\"dependencies\"", "none")

    @Test
    fun `a click opens a preview tab, the next click replaces it, a double click pins`() {
        appState.selectRequest(node("List"))
        // A second plain selection reuses the clean preview tab, so only Item is left open.
        appState.selectRequest(node("Item"))
        assertEquals(listOf("Item"), appState.tabs.tabs.map { it.title })
        assertTrue(appState.activeTab!!.preview)

        appState.openRequestPinned(node("Create"))
        appState.selectRequest(node("List"))
        // The pin took over the clean preview tab, so List opens in a new one.
        assertEquals(listOf("Create", "List"), appState.tabs.tabs.map { it.title })
        // Tabs are found by request id, not by title.
        assertFalse(appState.tabs.find("create-get")!!.preview)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a click on a tree row opens its tab`() = runComposeUiTest {
        setContent { CollectionSidebar(appState) }
        onNodeWithText("Item").performClick()
        // The test clock is moved forward a second before waitForIdle, so any delayed handling of
        // the click has run before the active tab is read.
        mainClock.advanceTimeBy(1_000)
        waitForIdle()
        assertEquals("Item", appState.activeTab?.title)
    }

    @Test
    fun `a tab is activated by a click and Ctrl+W closes it, activating its neighbour`() {
        appState.openRequestPinned(node("List"))
        appState.openRequestPinned(node("Create"))
        // List is made active, so Ctrl+W closes List and its neighbour Create takes over.
        appState.activateTab(appState.tabs.tabs.first())

        assertTrue(ctrl(Key.W))
        assertEquals(listOf("Create"), appState.tabs.tabs.map { it.title })
        assertEquals("Create", appState.activeTab?.title)
    }

    @Test
    fun `closing a dirty tab asks first, and Cancel, Discard and Save each do their part`() {
        appState.openRequestPinned(node("List"))
        editUrl("http://127.0.0.1/discarded")
        // A dirty tab is not closed; pendingClose holds the tabs that wait for a choice.
        appState.closeTab(appState.activeTab!!)
        assertEquals(listOf("List"), appState.pendingClose!!.tabs.map { it.title })
        // Cancel drops the pending choice and keeps the unsaved edit.
        appState.cancelClose()
        assertNull(appState.pendingClose)
        assertTrue(appState.activeTab!!.isDirty)

        appState.closeTab(appState.activeTab!!)
        // Discard closes the tab without writing, so the file still holds the original list-get
        // URL.
        appState.discardAndClose()
        assertTrue(appState.tabs.tabs.isEmpty())
        assertTrue("127.0.0.1/list-get" in File(collections, "list-get.json").readText())

        // Closing the window goes through requestCloseAll.
        appState.openRequestPinned(node("List"))
        editUrl("http://127.0.0.1/saved")
        var closed = false
        // The callback is deferred while a dirty tab waits for a choice; the false check below
        // proves it has not run yet.
        appState.requestCloseAll { closed = true }
        assertFalse(closed)
        // Save writes the draft, closes the tab, and only then runs the deferred callback.
        appState.saveAndClose()
        assertTrue(closed)
        assertTrue("127.0.0.1/saved" in File(collections, "list-get.json").readText())
    }

    @Test
    fun `Ctrl+S saves to the file, and a renamed request moves to its new file and takes its dependents along`() {
        appState.openRequestPinned(node("List"))
        editUrl("http://127.0.0.1/edited")
        // The handled flag is not checked here; saveOutcome shows that the save succeeded.
        ctrl(Key.S)
        assertEquals(true, appState.saveOutcome)
        assertTrue("127.0.0.1/edited" in File(collections, "list-get.json").readText())

        // The file name comes from the name and the method: "List all" with GET becomes
        // list-all-get.json, and the id becomes list-all-get.
        appState.requestDraft = appState.requestDraft.copy(name = "List all")
        assertTrue(appState.saveCurrentRequest())
        assertFalse(File(collections, "list-get.json").exists())
        assertTrue(File(collections, "list-all-get.json").exists())
        assertEquals("list-all-get", appState.activeTab!!.request.id)
        // The dependent's file on disk is rewritten to the new id.
        assertTrue("list-all-get" in dependenciesOnDisk("create-get.json"))
        awaitTree { "List all" in it && "List" !in it }
    }

    @Test
    fun `a new request's first save gives it a file named after it`() {
        // A null parent puts the request at the top level. Its file is created at once under the
        // default name, and the tab is flagged new.
        appState.createRequest(null)
        val tab = appState.activeTab!!
        assertTrue(tab.isNew)
        assertTrue(File(collections, "New Request.json").exists())

        appState.requestDraft = appState.requestDraft.copy(name = "Ping")
        // The first save names the file after the request, "Ping" plus GET giving ping-get.json,
        // and removes the default-named file.
        appState.saveCurrentRequest()
        assertFalse(tab.isNew)
        assertFalse(File(collections, "New Request.json").exists())
        assertTrue(File(collections, "ping-get.json").exists())
        awaitTree { "Ping" in it && "New Request" !in it }
    }

    @Test
    fun `new folders at the top and inside a folder, and a renamed folder that its open tab follows`() {
        // A null parent makes a top-level folder; a node's path puts the new folder inside it.
        appState.createFolder(null, "Admin")
        appState.createFolder(node("items").path, "Nested")
        appState.openRequestPinned(node("Item"))
        // Renaming items moves everything in it, including Nested, and the open Item tab's file
        // path follows to things/.
        appState.renameFolder(node("items"), "things")

        awaitTree { it.containsAll(setOf("Admin", "Nested", "things")) && "items" !in it }
        assertTrue(File(collections, "things/Nested").isDirectory)
        assertEquals(File(collections, "things/item-get.json").path, appState.activeTab!!.file.path)
    }

    @Test
    fun `a request moved into a folder takes its tab along, and a duplicate opens in its own tab`() {
        appState.openRequestPinned(node("List"))
        // The file moves into items and the open tab's file follows it.
        appState.moveRequest(node("List"), node("items").path)
        assertEquals(File(collections, "items/list-get.json").path, appState.activeTab!!.file.path)
        assertFalse(File(collections, "list-get.json").exists())

        // The copy's name gets " copy" appended, its file name follows the same rule
        // (item-copy-get.json), and it becomes the active tab.
        appState.duplicateRequest(node("Item"))
        assertEquals("Item copy", appState.activeTab!!.title)
        assertTrue(File(collections, "items/item-copy-get.json").exists())
        awaitTree { "Item copy" in it }
        // items now also holds List, moved there above.
        assertEquals(setOf("Item", "Item copy", "List"), node("items").children.map { it.name }.toSet())
    }

    @Test
    fun `deleting a request or a folder closes their tabs and clears the dependencies on them`() {
        appState.openRequestPinned(node("List"))
        appState.openRequestPinned(node("Item"))
        // Deleting List removes its file and strips its id from Create's dependencies on disk.
        appState.deleteRequest(node("List"))
        assertFalse(File(collections, "list-get.json").exists())
        assertFalse("list-get" in dependenciesOnDisk("create-get.json"))

        // Deleting the folder takes Item and its tab with it; List's tab already went with List,
        // so no tabs remain.
        appState.deleteFolder(node("items"))
        assertFalse(File(collections, "items").exists())
        assertTrue(appState.tabs.tabs.isEmpty())
        awaitTree { it == setOf("Create") }
    }

    @Test
    fun `a request file added, edited or removed outside the app shows in the tree`() {
        // The watch registers the folders on its own thread after start; a file written before
        // that would only be seen by the 30 s poll.
        Thread.sleep(1_500)
        write("items/outside-get.json", "outside-get", "Outside")
        awaitTree { "Outside" in it }
        // Rewriting the same file with another name counts as an edit, and the tree shows the new
        // name.
        write("items/outside-get.json", "outside-get", "Renamed outside")
        awaitTree { "Renamed outside" in it }
        File(collections, "items/outside-get.json").delete()
        // After the delete, the tree is back to the names that setUp wrote, including the items
        // folder itself.
        awaitTree { it == setOf("List", "Create", "items", "Item") }
    }
}
