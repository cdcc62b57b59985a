/*
 * Tests the title bar's menu and notification bell in Compose. AppConfig is a store shared across
 * runs, so the first test clears it at both ends. That test also checks the layout toggle and
 * theme entry by reloading the config after each click. It resets the global AppThemeColors.isDark
 * afterwards so other tests start dark. The second test checks the bell's history after Dismiss
 * all and after removing one entry.
 */
package com.calrolin.ui.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.testEngine
import com.calrolin.workspace.AppConfig
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TitleBarMenuTest {
    @TempDir
    lateinit var spacesDir: File

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the layout toggle and the theme entry keep their choice in the config for the next start`() = runComposeUiTest {
        // Clearing first keeps earlier runs' settings from deciding the starting layout and theme.
        AppConfig.clear()
        AppConfig.saveSpacesDirectory(spacesDir.absolutePath)
        val engine = testEngine(spacesDir)
        try {
            // As MainApplication builds it.
            val state = AppState(engine, AppConfig.load()!!.horizontalLayout, { AppConfig.saveHorizontalLayout(it) })
            setContent { TitleBarMenu(state, engine.notifications) }

            onNodeWithContentDescription("Stack the response under the editor").performClick()
            assertEquals(false, state.horizontalLayout)
            // Reloading the config shows the choice was written, not only held in the state.
            assertEquals(false, AppConfig.load()!!.horizontalLayout)

            onNodeWithContentDescription("Menu").performClick()
            onNodeWithText("Light theme").performClick()
            assertEquals(false, AppThemeColors.isDark)
            assertEquals(false, AppConfig.load()!!.darkMode)

            onNodeWithContentDescription("Menu").performClick()
            onNodeWithText("Export AI skills…").performClick()
            // The export entry only raises showExport on the state.
            assertTrue(state.showExport)
        } finally {
            AppThemeColors.isDark = true
            engine.shutdown()
            AppConfig.clear()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the bell's history removes an entry and dismisses every toast`() = runComposeUiTest {
        val engine = testEngine(spacesDir)
        try {
            val center = engine.notifications
            setContent { TitleBarMenu(AppState(engine), center) }
            center.info("Saved", "ping.json")
            center.warning("Update not installed", "See the log.")

            onNodeWithContentDescription("Notifications").performClick()
            onNodeWithText("Dismiss all").performClick()
            // Dismiss all marks every entry dismissed but keeps it in the history.
            assertTrue(center.history.value.all { it.dismissed })

            // The first Remove button belongs to the warning, posted last, so only Saved is left.
            onAllNodesWithContentDescription("Remove")[0].performClick()
            assertEquals(listOf("Saved"), center.history.value.map { it.title })
        } finally {
            engine.shutdown()
        }
    }
}
