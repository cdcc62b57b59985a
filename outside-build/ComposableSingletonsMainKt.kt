package com.calrolin

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

/**
 * Every lambda_1 call binds a new reference to its receiver scope, then exits that application.
 */
object `ComposableSingletons$MainKt` {
    // Single shared instance of the application's composable content lambda.
    internal val lambda_1: @Composable ApplicationScope.() -> Unit = {
        ComposableSingletonsMainKt111(this).invoke()
    }
}
