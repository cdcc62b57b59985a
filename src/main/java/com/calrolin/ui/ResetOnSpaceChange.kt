package com.calrolin.ui

/** Resets the app state for a Space change. */
fun AppState.resetOnSpaceChange() {
    // Adds nothing beyond the member call resetForSpaceChange.
    resetForSpaceChange()
}
