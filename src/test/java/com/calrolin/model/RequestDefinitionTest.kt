package com.calrolin.model

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

class RequestDefinitionTest {
    @Test
    fun `retargeted renames ids and a null mapping drops the id`() {
        val ids = listOf("login", "gone", "other", "old")
        assertEquals(listOf("login", "other"), ids.retargeted(mapOf("gone" to null, "old" to "login")))
    }

    @Test
    fun `body types round-trip through their wire names`() {
        BodyType.entries.forEach { type ->
            val request = RequestDefinition(id = "a", name = "A", method = HttpMethod.POST, url = "", bodyType = type)
            val text = Json.encodeToString(RequestDefinition.serializer(), request)
            if (type != BodyType.NONE) assertTrue("\"bodyType\":\"${type.wireName}\"" in text, text)
            assertEquals(request, Json.decodeFromString(RequestDefinition.serializer(), text))
        }
    }
}
