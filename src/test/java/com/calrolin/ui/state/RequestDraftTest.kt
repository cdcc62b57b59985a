/*
 * Checks that a request draft keeps its body through a mode switch and a save-and-reopen round
 * trip. Each test builds a draft from one POST request, switches its mode with withBodyMode and
 * writes it back with applyTo. It then reopens the result with RequestDraft.from, so the saved
 * body type must map back to the same mode.
 */
package com.calrolin.ui.state

import com.calrolin.model.BodyType
import com.calrolin.model.HttpMethod
import com.calrolin.model.RequestDefinition
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

class RequestDraftTest {
    /**
     * The raw body is a full GraphQL envelope with query, variables and operationName, so one
     * fixture can seed both the Table tree and the GraphQL fields.
     */
    private val request = RequestDefinition(
        id = "a", name = "A", method = HttpMethod.POST, url = "", bodyType = BodyType.RAW,
        body = """{"query":"query Me { me { id } }","variables":{"id":"{{var.x}}"},"operationName":"Me"}""",
    )

    @Test
    fun `a raw JSON body switched to Table saves as TABLE and reopens in Table`() {
        val draft = RequestDraft.from(request).withBodyMode(BodyMode.Table)
        val saved = draft.applyTo(request)

        assertEquals(BodyType.TABLE, saved.bodyType)
        val reopened = RequestDraft.from(saved)
        assertEquals(BodyMode.Table, reopened.bodyMode)
        assertEquals(draft.bodyTree, reopened.bodyTree)
        // Comparing parsed JSON rather than strings means whitespace and key-order changes from
        // rebuilding the body out of the table tree cannot fail the test.
        assertEquals(Json.parseToJsonElement(request.body!!), Json.parseToJsonElement(reopened.resolvedBody()!!))
    }

    @Test
    fun `a GraphQL envelope switched to GraphQL seeds the fields and sends the envelope`() {
        val draft = RequestDraft.from(request).withBodyMode(BodyMode.GraphQL)
        val saved = draft.applyTo(request)

        assertEquals(BodyType.GRAPHQL, saved.bodyType)
        assertEquals("query Me { me { id } }", saved.graphql?.query)
        assertEquals("Me", saved.graphql?.operationName)
        assertEquals(BodyMode.GraphQL, RequestDraft.from(saved).bodyMode)
        val wire = Json.parseToJsonElement(draft.resolvedBody()!!).jsonObject
        // The template placeholder inside variables reaches the wire body unchanged, so
        // resolvedBody leaves it unsubstituted.
        assertEquals("{{var.x}}", wire["variables"]!!.jsonObject["id"]!!.jsonPrimitive.content)
    }
}
