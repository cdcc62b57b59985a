package com.calrolin.workspace

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WorkspaceCreatorTest {
    @TempDir
    lateinit var spacesDir: File

    @Test
    fun `a created project is found by the resolver`() {
        assertFalse(WorkspaceResolver.containsSpace(spacesDir))
        val dir = WorkspaceCreator.create(spacesDir, " My App ")

        val resolved = assertNotNull(WorkspaceResolver.resolve(spacesDir))
        assertEquals(SpaceDefinition("my-app", "My App", dir), resolved.selectedSpace)
        assertEquals(listOf(resolved.selectedSpace), resolved.spaces)
        assertTrue(WorkspaceResolver.containsSpace(spacesDir))
        // The same name again gets a fresh folder rather than the existing one.
        assertEquals("my-app-2", WorkspaceCreator.create(spacesDir, "My App").name)
    }

    @Test
    fun `nameError rejects empty and taken names`() {
        assertNotNull(WorkspaceCreator.nameError("  ", emptyList()))
        assertNotNull(WorkspaceCreator.nameError(" notes ", listOf("Notes")))
        assertNull(WorkspaceCreator.nameError("Notes 2", listOf("Notes")))
    }
}
