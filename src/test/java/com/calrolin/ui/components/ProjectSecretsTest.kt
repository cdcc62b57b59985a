/*
 * Walks a SecretsStore through one project's lifecycle: adding, removing and importing secrets
 * from a .env file, then resolving {{secrets.NAME}} placeholders through AppEngine. It goes on to
 * masking values with SecretsView, exporting to a .env file and deleting everything. A fresh store
 * then reads the project from disk, showing the deletions were persisted and not only held in
 * memory.
 */
package com.calrolin.ui.components

import com.calrolin.engine.AppEngine
import com.calrolin.engine.SecretsStore
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.model.HttpMethod
import com.calrolin.model.RequestDefinition
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProjectSecretsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `secrets are added, imported, resolved, masked, exported and deleted`() {
        val space = File(dir, "space").apply { mkdirs() }
        File(space, "workspace.json").writeText("""{"name": "Space"}""")
        val engine = AppEngine(WorkspaceSyncEngine(space))
        try {
            val store = engine.secretsStore
            store.put(space, "TOKEN", "tok-123")
            // OLD is put and removed again, so later counts see only TOKEN plus what the import
            // adds.
            store.put(space, "OLD", "x")
            store.remove(space, "OLD")
            val env = File(dir, "in.env").apply { writeText("# keys\nexport API_KEY=\"k-456\"\n") }
            // The comment line is skipped, and the export prefix and the quotes are stripped, so
            // one key comes in with the value k-456.
            assertEquals(1, store.importEnv(space, env))

            val request = RequestDefinition(
                id = "r", name = "r", method = HttpMethod.GET, url = "http://127.0.0.1/{{secrets.API_KEY}}",
                headers = mapOf("Authorization" to "Bearer {{secrets.TOKEN}}"),
            )
            // Placeholders are replaced in the URL and in header values alike.
            val resolved = engine.resolveRequest(request, emptyMap())
            assertEquals("http://127.0.0.1/k-456", resolved.url)
            assertEquals("Bearer tok-123", resolved.headers["Authorization"])
            // What a response panel shows with the secrets hidden.
            val view = SecretsView(store, store.secrets.value, hide = true) {}
            // Every secret value in the text becomes its key wrapped in three asterisks.
            assertEquals("Bearer ***TOKEN*** /***API_KEY***", view.render("Bearer tok-123 /k-456"))
            // A null among the texts is passed over, and the second text contains a secret value.
            assertTrue(view.occursIn(sequenceOf(null, "key k-456")))

            val out = File(dir, "out")
            assertEquals(2, store.exportEnv(out, "space"))
            // Keys come out alphabetically, API_KEY before TOKEN, not in the order they were
            // added. The file name is built from the name passed in.
            assertEquals("API_KEY=k-456\nTOKEN=tok-123\n", File(out, "space_secrets.env").readText())

            // deleteAll returns how many secrets it removed.
            assertEquals(2, store.deleteAll(space))
            assertTrue(SecretsStore().apply { loadFor(space) }.keys().isEmpty())
        } finally {
            engine.shutdown()
        }
    }
}
