/*
 * Checks NotificationCenter's history. A repeated error with the same arguments merges into its
 * earlier entry, raising count and clearing the dismissed and seen flags. Dismiss and markSeen
 * change only flags and keep the entries, and clear empties the history.
 */
package com.calrolin.engine

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class NotificationCenterTest {
    @Test
    fun `a repeat merges into its entry and shows again, and dismiss and mark seen keep the history`() {
        val center = NotificationCenter()
        val first = center.error("Could not save request", "Disk full")
        center.dismiss(first.id)
        center.info("Saved", "ping.json")

        center.error("Could not save request", "Disk full")
        // The destructuring expects the merged error entry first and the info entry second.
        val (merged, saved) = center.history.value
        assertEquals(first.id, merged.id)
        assertEquals(2, merged.count)
        // The repeat is news again: no longer dismissed, and unseen.
        assertEquals(false to false, merged.dismissed to merged.seen)

        center.markSeen(saved.id)
        // markSeen changes only the entry with the given id. No entry is dismissed, because the
        // repeat undid the earlier dismiss.
        assertEquals(listOf(false, true), center.history.value.map { it.seen })
        assertEquals(listOf(false, false), center.history.value.map { it.dismissed })
        center.clear()
        center.info("Saved", "ping.json")
        center.markAllSeen()
        assertEquals(listOf(true), center.history.value.map { it.seen })
        center.clear()
        assertEquals(emptyList(), center.history.value)
    }
}
