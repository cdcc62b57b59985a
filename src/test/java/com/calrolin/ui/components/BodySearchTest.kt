/*
 * Tests the body search: the regex path through matchBodySearch, and the cap that findBodyMatches
 * puts on how many matches it collects.
 */
package com.calrolin.ui.components

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class BodySearchTest {
    @Test
    fun `regex mode matches the pattern and flags one that does not compile`() = runBlocking {
        val state = BodySearchState().apply { setRegex(true) }

        // Ranges are inclusive character offsets. In "a1 b22 c333" the digits sit at 1, at 4 and
        // 5, and at 8 to 10.
        assertEquals(listOf(1..1, 4..5, 8..10), matchBodySearch("a1 b22 c333", """\d+""", state).matches)
        // An unclosed group cannot compile, so the result sets invalidPattern and carries no
        // matches instead of throwing.
        val bad = matchBodySearch("a1 b22", "(", state)
        assertTrue(bad.invalidPattern)
        assertEquals(emptyList(), bad.matches)
    }

    @Test
    fun `matching stops at the limit and says so`() {
        // The input holds five more matches than the cap, so the cap and not the end of the text
        // stops the scan.
        val result = findBodyMatches("x".repeat(MAX_BODY_MATCHES + 5), "x", false, false) { true }

        assertEquals(MAX_BODY_MATCHES, result.matches.size)
        assertTrue(result.limitReached)
    }
}
