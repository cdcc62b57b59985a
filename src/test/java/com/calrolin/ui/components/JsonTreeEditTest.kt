/*
 * Applies the row-level edit functions to a tree parsed from a JSON object. Each edit returns a
 * new root that is assigned back before the next one runs. The result is then serialised and
 * compared as JSON.
 */
package com.calrolin.ui.components

import com.calrolin.ui.state.parseJsonTree
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Test

class JsonTreeEditTest {
    @Test
    fun `row edits move, rename, add and remove nodes of the body tree`() {
        var root = parseJsonTree("""{"a":1,"b":[true],"c":"x"}""")!!
        // The lookup reads the current root each time, because every edit below replaces it.
        fun id(key: String) = root.children.first { it.key == key }.id

        // Moving c one step up gives the order a, c, b. The rename then makes c into d, and
        // removing a leaves d, b.
        root = moveNode(root, id("c"), -1)
        root = renameNodeKey(root, id("c"), "d")
        root = addChildNode(root, id("b"))
        root = removeNode(root, id("a"))

        val json = Json.parseToJsonElement(root.toJsonText(false)!!).jsonObject
        // JsonObject equality ignores key order, so the order is asserted here on its own.
        assertEquals(listOf("d", "b"), json.keys.toList())
        assertEquals(Json.parseToJsonElement("""{"d":"x","b":[true,""]}"""), json)
    }
}
