/*
 * Edits selectors through AppState and the sync engine, on a copy of the sample project. Every
 * check reads the selector back from its source file with onDisk, besides the in-memory state.
 * Renaming a variable or a selector must rewrite the references in request files and in the open
 * tab's draft, and must carry the chosen value over. Deleting the chosen option must move the
 * choice to a remaining option.
 */
package com.calrolin.ui.components

import com.calrolin.engine.AppEngine
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.model.RequestDefinition
import com.calrolin.model.Selector
import com.calrolin.ui.AppState
import com.calrolin.workspace.SampleSpaceExporter
import com.calrolin.workspace.SpaceStateStore
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SelectorEditTest {
    @TempDir
    lateinit var dir: File

    /**
     * sourceFile is the path the selector was loaded from, and it is read and decoded again here.
     */
    private fun onDisk(selector: Selector) =
        Json.decodeFromString(Selector.serializer(), File(selector.sourceFile!!).readText())

    @Test
    fun `selector and option edits are written and references follow them`() {
        val space = File(SampleSpaceExporter.export(dir)!!, "sample-api")
        val engine = AppEngine(WorkspaceSyncEngine(space))
        val state = AppState(engine, spaceState = SpaceStateStore(File(dir, "state")))
        try {
            state.applyWorkspaceDefaults(engine.workspaceState.value)
            // Selecting a request opens a tab, whose draft URL then shows whether references were
            // rewritten.
            state.selectRequest(engine.workspaceState.value.collectionRoot.first { it.request?.id == "list-items-get" })
            val requestFile = File(space, "collections/01-list-items-get.json")

            // A variable renamed in the table: the open tab and the file follow the new name.
            val env = engine.workspaceState.value.selectors.single()
            // Every row's key becomes "host", which renames the variable in each option.
            val table = env.toTable().let { t -> t.copy(rows = t.rows.map { it.copy(key = "host") }) }
            val saved = state.saveSelectorTable(env, table)
            assertEquals(mapOf("host" to "http://127.0.0.1:8081"), onDisk(saved).options[1].variables)
            assertEquals("{{selector.environment.host}}/items", state.activeTab!!.draft.url)

            // A renamed selector: new file and id, references and the choice move to it; a disabled
            // multipart part in a rewritten file stays disabled.
            requestFile.writeText(requestFile.readText().replaceFirst("{", """{"bodyParts": [{"name": "p", "enabled": false}],"""))
            // The new id is "stage", taken from the name "Stage". The old file is removed, and the
            // choice moves from the old id to the new one.
            val stage = state.renameSelector(saved, "Stage")
            assertEquals(listOf(false), Json { ignoreUnknownKeys = true }.decodeFromString(RequestDefinition.serializer(), requestFile.readText()).bodyParts.map { it.enabled })
            assertFalse(File(saved.sourceFile!!).exists())
            assertTrue("{{selector.stage.host}}/items" in requestFile.readText())
            assertEquals("{{selector.stage.host}}/items", state.activeTab!!.draft.url)
            assertEquals(mapOf("stage" to "local"), state.selectorValues)

            // Options: added, renamed, and the chosen one deleted, which moves the choice on.
            val added = engine.sync.renameSelectorOption(engine.sync.addSelectorOption(stage, "QA"), "qa", "Quality")
            // "local" was the chosen value and the default. Deleting it leaves staging and qa,
            // clears the default, and moves the choice to staging.
            val trimmed = state.deleteSelectorOption(added, "local")
            assertEquals(listOf("staging" to "Staging", "qa" to "Quality"), onDisk(trimmed).options.map { it.value to it.label })
            assertEquals(null, onDisk(trimmed).defaultValue)
            assertEquals(mapOf("stage" to "staging"), state.selectorValues)

            val region = engine.sync.createSelector("Region")
            assertEquals("region", onDisk(region).id)
            // deleteSelector returns true and also removes the selector's file.
            assertTrue(engine.sync.deleteSelector(region))
            assertFalse(File(region.sourceFile!!).exists())
        } finally {
            engine.shutdown()
        }
    }
}
