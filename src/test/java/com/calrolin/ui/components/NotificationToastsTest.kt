/*
 * Drives NotificationToasts on the Compose test clock. A warning and a success are posted to a
 * NotificationCenter. The clock is advanced past the success toast's lifetime, and the test checks
 * what stays on screen: the warning, its folded details and its dismiss button. It also checks
 * what the center's history records once everything has left.
 */
package com.calrolin.ui.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.calrolin.engine.NotificationCenter
import com.calrolin.engine.NotificationLink
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class NotificationToastsTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a success toast goes by itself with its link, a warning stays until dismissed with its details folded`() = runComposeUiTest {
        val center = NotificationCenter()
        // The toasts are composed first and then fed by the center, so they react to posts that
        // arrive after composition.
        setContent { NotificationToasts(center) }
        center.warning("Update not installed", "See the log.", details = "java.io.IOException: disk full")
        center.success("Synapse updated", "Now at 1.0.1.", link = NotificationLink("Read the documentation", "https://app.example/"))

        onNodeWithText("Read the documentation").assertExists()
        // mainClock is the test's virtual clock. Six seconds pass at once, enough for the success
        // toast to leave by itself but not the warning.
        mainClock.advanceTimeBy(6_000)
        onNodeWithText("Synapse updated").assertDoesNotExist()
        onNodeWithText("Update not installed").assertExists()
        // Details stay folded until their toggle opens them.
        onNodeWithText("java.io.IOException: disk full").assertDoesNotExist()
        onNodeWithText("Details", substring = true).performClick()
        onNodeWithText("java.io.IOException: disk full").assertExists()

        // Only the warning is left, so there is a single Dismiss node to click.
        onNodeWithContentDescription("Dismiss").performClick()
        onNodeWithText("Update not installed").assertDoesNotExist()
        // History keeps both entries. The success toast that timed out also counts as dismissed
        // and seen.
        assertTrue(center.history.value.all { it.dismissed && it.seen })
    }
}
