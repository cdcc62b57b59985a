/*
 * Renders RequestEditor in Compose's test harness over the exported sample and checks that input
 * in tagged fields reaches AppState. Typing in the URL field marks the tab dirty, a typed name
 * renames the file on save, and the dependency list labels each entry. Each test builds its own
 * SampleEditor inside use, so the engine is shut down even when an assertion fails.
 */
package com.calrolin.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.calrolin.ui.components.RequestEditor
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class RequestEditorUiTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `typing into the URL field marks the tab dirty`() = SampleEditor(dir).use { editor ->
        editor.open("list-items-get")
        runComposeUiTest {
            setContent { RequestEditor(editor.appState) }
            assertFalse(editor.appState.activeTab!!.isDirty)

            // performTextInput appends to the sample URL rather than replacing it.
            onNodeWithTag("request-url").performTextInput("/x")
            waitForIdle()

            assertTrue(editor.appState.activeTab!!.isDirty)
            assertTrue("/x" in editor.appState.requestDraft.url)
        }
    }

    @Test
    fun `a name typed into the editor renames the request file on save`() = SampleEditor(dir).use { editor ->
        editor.open("list-items-get")
        val before = editor.appState.activeTab!!.file
        runComposeUiTest {
            setContent { RequestEditor(editor.appState) }
            // The name is replaced in the composition; the save below runs after runComposeUiTest
            // has returned.
            onNodeWithTag("request-name").performTextReplacement("All items")
            waitForIdle()
        }
        assertTrue(editor.appState.saveCurrentRequest())

        val after = editor.appState.activeTab!!.file
        assertFalse(before.exists())
        assertEquals("All items", editor.saved().name)
        // The renamed file stays in the request's folder.
        assertEquals(before.parentFile, after.parentFile)
    }

    @Test
    fun `a dependency that would close a loop shows as its request, only an unknown id as not found`() = SampleEditor(dir).use { editor ->
        editor.open("create-item-post")
        // "Get item" depends on "Create item", so it is not offered here.
        editor.edit { it.copy(dependencies = listOf("get-item-get", "gone")) }
        runComposeUiTest {
            setContent { RequestEditor(editor.appState) }
            // The dependency list is shown only after its section is opened by a click on its
            // label.
            onNodeWithText("Dependencies").performClick()

            onNodeWithText("Get item").assertExists()
            // A looping id is shown by its request's name; only an unknown id gets "(not found)".
            onNodeWithText("get-item-get (not found)").assertDoesNotExist()
            onNodeWithText("gone (not found)").assertExists()
        }
    }
}
