package com.calrolin

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

/**
 * Every [content] call binds a new reference to its receiver scope, then exits that application.
 */
object ExitApplicationContent {
    // Single shared instance of the application's composable content lambda.
    internal val content: @Composable ApplicationScope.() -> Unit = {
        ExitApplicationReference(this).invoke()
    }
}
