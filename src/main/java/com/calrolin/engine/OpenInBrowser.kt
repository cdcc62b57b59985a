package com.calrolin.engine

/**
 * Opens [url] in the user's default web browser via [java.awt.Desktop.browse].
 * Returns whether the request was handed off; any failure yields false.
 */
internal fun openInBrowser(url: String): Boolean = try {
    if (java.awt.Desktop.isDesktopSupported() &&
        java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)
    ) {
        // A malformed url makes the URI constructor throw; the catch below turns that into false.
        java.awt.Desktop.getDesktop().browse(java.net.URI(url))
        true
    } else {
        false
    }
} catch (_: Throwable) {
    false
}
