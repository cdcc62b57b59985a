/*
 * Exports bundled resources into a temporary directory and checks that each export is usable.
 * Sample projects must load as workspaces whose URLs and dependencies resolve, and the skills
 * export must give one folder per skill with an executable script. Startup resources must decode
 * and carry a build-filtered version. The first test walks the whole path: export, resolve spaces,
 * load each with WorkspaceStore, then resolve templates and the dependency chain against the
 * loaded requests.
 */
package com.calrolin.workspace

import com.calrolin.BuildInfo
import com.calrolin.engine.DependencyChain
import com.calrolin.engine.RequestExecutionContext
import com.calrolin.engine.ScriptRegistry
import com.calrolin.engine.TemplateEngine
import com.calrolin.engine.allRequests
import com.calrolin.engine.resolveDependencyChain
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ResourceExportTest {

    @TempDir
    lateinit var tmp: Path

    @Test
    fun `exported sample projects open as workspaces whose requests resolve`() {
        val home = tmp.toFile()
        assertNotNull(SampleSpaceExporter.export(home))
        assertTrue(WorkspaceResolver.containsSpace(home))

        val resolved = assertNotNull(WorkspaceResolver.resolve(home))
        assertEquals(listOf("Sample API", "Sample Todos"), resolved.spaces.map { it.name })
        // onLoadError fails the test on any file that cannot be decoded, so a skipped file cannot
        // pass unnoticed. The destructuring relies on the space order asserted just above.
        val (state, todos) = resolved.spaces.map { WorkspaceStore(it.directory, onLoadError = { file, e -> fail("$file: $e") }).load() }

        // The tree holds the folder first, then the two top-level requests, every file decoded.
        assertEquals(listOf("items", "List items", "Create item"), state.collectionRoot.map { it.name })
        val requests = state.collectionRoot.allRequests()
        assertEquals(3, requests.size)

        // The selector's default option gives the base URL the requests use.
        val engine = TemplateEngine(ScriptRegistry())
        val context = RequestExecutionContext(selectorValues = emptyMap(), selectors = state.selectors)
        val list = requests.single { it.id == "list-items-get" }
        assertEquals("http://127.0.0.1:8080/items", engine.resolve(list.url, context))
        // The second project's requests take the same base URL from its own selector.
        assertEquals(listOf("List todos", "Complete todo", "Delete todo"), todos.collectionRoot.map { it.name })
        val todosContext = RequestExecutionContext(selectorValues = emptyMap(), selectors = todos.selectors)
        assertTrue(todos.collectionRoot.allRequests().all { engine.resolve(it.url, todosContext).startsWith("http://127.0.0.1:8080/todos") })

        // The request in the folder depends on the POST, which the chain finds by id.
        val getItem = requests.single { it.id == "get-item-get" }
        // If the chain is not Resolved, the cast throws and fails the test.
        val chain = resolveDependencyChain(getItem, requests) as DependencyChain.Resolved
        assertEquals(listOf("create-item-post"), chain.dependencies.map { it.id })
    }

    @Test
    fun `AI skills export into one folder per skill with an executable check script`() {
        val target = tmp.toFile()
        assertNotNull(AiSkillsExporter.export(target))

        AiSkillsExporter.SKILLS.forEach { skill ->
            assertTrue(File(target, "$skill/SKILL.md").isFile, skill)
        }
        // The check script must keep its execute permission after export so it can be run
        // directly.
        assertTrue(File(target, "synapse-validate-workspace/validate.sh").canExecute())
    }

    @Test
    fun `startup resources decode and the version is filtered in`() {
        val icon = Thread.currentThread().contextClassLoader.getResourceAsStream("icons/synapse-app-logo.png")
        // ImageIO.read returns null for bytes it cannot decode, so the inner assertNotNull checks
        // that the image is valid and the outer one checks that the resource exists.
        assertNotNull(assertNotNull(icon).use { ImageIO.read(it) })
        // The version must differ from the local-build default and contain no unexpanded
        // placeholder, which shows resource filtering ran.
        assertTrue(BuildInfo.version != BuildInfo.LOCAL_BUILD && "\${" !in BuildInfo.version, BuildInfo.version)
    }
}
