/*
 * Checks workspace name validation and folder naming inside a temporary spaces directory.
 */
package com.calrolin.workspace

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WorkspaceCreatorTest {
    @TempDir
    lateinit var spacesDir: File

    @Test
    fun `nameError rejects an empty name, and a name whose folder is taken gets a fresh folder`() {
        // A whitespace-only name yields an error even when there are no existing names.
        assertNotNull(WorkspaceCreator.nameError("  ", emptyList()))
        // The name is trimmed, lowercased and hyphenated, so " My App " becomes "my-app".
        assertEquals("my-app", WorkspaceCreator.create(spacesDir, " My App ").name)
        // The same name again gets a fresh folder rather than the existing one.
        assertEquals("my-app-2", WorkspaceCreator.create(spacesDir, "My App").name)
    }
}
