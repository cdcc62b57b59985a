/*
 * Tests the Welcome pages' jobs without opening a window: exporting the samples, refusing a folder
 * that holds no project, and creating a project through the composed third page. Each test uses a
 * new temporary directory. Results are checked through the MutableStates passed in and by
 * resolving the directory again with WorkspaceResolver.
 */
package com.calrolin

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.calrolin.ui.components.WelcomePageContent
import com.calrolin.ui.components.chooseSpacesDirectory
import com.calrolin.ui.components.exportSamples
import com.calrolin.ui.components.openExistingHome
import com.calrolin.workspace.AppConfig
import com.calrolin.workspace.WorkspaceResolver
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class WelcomeJobsTest {
    private fun emptyDir(): File = Files.createTempDirectory("welcome").toFile().apply { deleteOnExit() }

    @Test
    fun `samples exported into an empty folder are saved so the next start opens the main window`() {
        // The config is cleared first, so the value read back at the end can only have come from
        // this export.
        AppConfig.clear()
        val dir = emptyDir()
        val error = mutableStateOf<String?>(null)
        var selected: File? = null

        // chooseSpacesDirectory is wrapped in as the selection callback, so the test goes through
        // the real save path. The success state is a throwaway.
        exportSamples(dir, { chooseSpacesDirectory(it) { picked -> selected = picked } }, error, mutableStateOf(null))

        assertNull(error.value)
        assertEquals(dir, selected)
        // What main() and MainApplication read at the next start.
        val saved = assertNotNull(AppConfig.load()).spacesDirectory
        assertEquals(dir.absolutePath, saved)
        assertNotNull(WorkspaceResolver.resolve(File(saved)))
    }

    @Test
    fun `opening a folder without a project is refused`() {
        val error = mutableStateOf<String?>(null)

        // The callback calls Kotlin's error(), which throws, so the test fails if the empty folder
        // is opened.
        openExistingHome({ error("must not open $it") }, mutableStateOf(emptyDir()), error)

        assertEquals("No workspaces found. Each workspace needs a workspace.json file.", error.value)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `Create Workspace creates the project and refuses its name a second time`() = runComposeUiTest {
        val home = emptyDir()
        val error = mutableStateOf<String?>(null)
        var selected: File? = null
        setContent {
            // The fixed target 2 shows only the third page, with no existing folder, the temporary
            // directory as the new home and "Demo" as the name.
            AnimatedContent(2) { page ->
                WelcomePageContent(page, { selected = it }, error, mutableStateOf(null), mutableStateOf(null), mutableStateOf(home), mutableStateOf("Demo"))
            }
        }

        onNodeWithText("Create Workspace").performClick()
        assertEquals(home, selected)
        assertEquals(listOf("Demo"), WorkspaceResolver.resolve(home)?.spaces?.map { it.name })

        // The second click reuses the same name. It must be refused with a message, and the
        // project count must stay at 1.
        onNodeWithText("Create Workspace").performClick()
        assertEquals("A project named \"Demo\" already exists.", error.value)
        assertEquals(1, WorkspaceResolver.resolve(home)?.spaces?.size)
    }
}
