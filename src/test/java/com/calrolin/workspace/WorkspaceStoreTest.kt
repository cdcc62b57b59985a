/*
 * Checks that renaming a request file keeps its numeric ordering prefix.
 */
package com.calrolin.workspace

import java.io.File
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WorkspaceStoreTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a rename keeps the file's ordering prefix`() {
        val store = WorkspaceStore(dir)
        val (file, created) = store.createRequest(null, "Login")
        // The file is renamed by hand to add a prefix. renameRequest must then keep "01-" from the
        // current name and append the method, giving 01-login-get.json.
        val prefixed = File(file.parentFile, "01-login.json").also { file.renameTo(it) }
        assertEquals("01-login-get.json", store.renameRequest(prefixed, created).first.name)
    }
}
