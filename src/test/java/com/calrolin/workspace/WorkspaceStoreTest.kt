package com.calrolin.workspace

import com.calrolin.model.HttpMethod
import com.calrolin.model.SelectorRefChange
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WorkspaceStoreTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a new request is saved under its slug and renamed on disk`() {
        val store = WorkspaceStore(dir)
        val (file, created) = store.createRequest(null, "Users")
        // Saving a new tab finalises it: the file and the id follow the name and method.
        val (saved, request) = store.finalizeNewRequest(file, created.copy(method = HttpMethod.POST))
        assertEquals("users-post.json", saved.name)
        assertEquals("users-post", request.id)
        assertFalse(file.exists())

        val (renamed, renamedRequest) = store.renameRequest(saved, request.copy(name = "Accounts"))
        assertEquals("accounts-post", renamedRequest.id)
        assertFalse(saved.exists())
        assertEquals(listOf(renamedRequest), store.load().collectionRoot.mapNotNull { it.request })
        assertEquals(renamed.path, store.load().collectionRoot.single().path)
    }

    @Test
    fun `a rename keeps the file's ordering prefix`() {
        val store = WorkspaceStore(dir)
        val (file, created) = store.createRequest(null, "Login")
        val prefixed = File(file.parentFile, "01-login.json").also { file.renameTo(it) }
        assertEquals("01-login-get.json", store.renameRequest(prefixed, created).first.name)
    }

    @Test
    fun `a renamed selector retargets the references to it`() {
        val store = WorkspaceStore(dir)
        val selector = store.addSelectorOption(store.createSelector("Env"), "Dev")
        val (file, request) = store.createRequest(null, "Ping")
        store.saveRequest(file, request.copy(url = "{{selector.env.baseUrl}}/ping", headers = mapOf("X" to "{{selector.other.baseUrl}}")))

        val renamed = store.renameSelector(selector, "Stage")
        val change = SelectorRefChange(oldId = selector.id, newId = renamed.id, keys = mapOf("baseUrl" to "host"))
        val rewritten = store.rewriteSelectorReferences(change)

        assertEquals(listOf(file), rewritten)
        val saved = store.load().collectionRoot.single().request!!
        assertEquals("{{selector.stage.host}}/ping", saved.url)
        // References to other selectors are left alone.
        assertEquals("{{selector.other.baseUrl}}", saved.headers["X"])
        assertTrue(File(dir, "selectors/stage.json").isFile)
        assertFalse(File(dir, "selectors/env.json").exists())
    }
}
