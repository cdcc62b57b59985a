/*
 * Fetches the update outcome off the main thread and turns it into one notification: a success
 * with a documentation link when it was installed, or a warning that points at the log when it was
 * not.
 */
package com.calrolin.ui

import com.calrolin.engine.AppUpdater
import com.calrolin.engine.NotificationLink
import com.calrolin.engine.UpdateOutcome

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tell the user, through the same notification centre as the rest of the app, what the update did. */
suspend fun AppState.announceUpdateOutcome() {
    // consumeOutcome runs on the IO dispatcher, and a null result means there is nothing to
    // announce, so the function returns without notifying.
    val outcome = withContext(Dispatchers.IO) { AppUpdater.consumeOutcome() } ?: return
    when (outcome) {
        is UpdateOutcome.Installed ->
            engine.notifications.success(
                title = "Synapse updated",
                message = "Synapse is now at version ${outcome.version}. See the documentation for what the app can do.",
                link = NotificationLink("Read the documentation", "https://app.example/documentation.html"),
            )

        is UpdateOutcome.NotInstalled -> {
            // reason stays null when no installer file is given, so the warning then carries no
            // details.
            val reason = outcome.installer?.let {
                "The downloaded installer is still at ${it.absolutePath}."
            }
            engine.notifications.warning(
                title = "Update not installed",
                message = "Synapse ${outcome.version} was not installed. Details are in ${outcome.log.absolutePath}.",
                details = reason,
            )
        }
    }
}
