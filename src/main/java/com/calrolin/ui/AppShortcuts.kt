package com.calrolin.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.calrolin.engine.ExecutionState
import com.calrolin.ui.state.RequestTab

/** Maps a key event to an app shortcut, or null. Pure. */
fun appShortcutFor(event: KeyEvent): AppShortcut? {
    // Only KeyDown counts, so the matching KeyUp does not fire the action a second time.
    if (event.type != KeyEventType.KeyDown) return null
    // Only act with Ctrl or Meta held, so plain typing is never taken as a shortcut.
    if (!event.isCtrlPressed && !event.isMetaPressed) return null
    return when (event.key) {
        Key.Enter, Key.NumPadEnter -> AppShortcut.Send
        Key.S -> AppShortcut.Save
        Key.F -> AppShortcut.FindInBody
        Key.W -> AppShortcut.CloseTab
        else -> null
    }
}

/**
 * Applies an app shortcut to the active request tab. Returns true if the key
 * was consumed. Blocked while a tab close is pending.
 */
fun handleAppShortcut(state: AppState, event: KeyEvent): Boolean {
    val action = appShortcutFor(event) ?: return false
    // While a close is pending, the key is left unconsumed and passes on to other handlers.
    if (state.pendingClose != null) return false
    val tab: RequestTab = state.activeTab ?: return false
    when (action) {
        AppShortcut.Send -> {
            val loading = state.engine.executionState.value is ExecutionState.Loading
            // Send is skipped while a request is running or the URL is blank, but the key is still
            // consumed below.
            if (!loading && state.requestDraft.url.isNotBlank()) state.executeCurrentRequest()
        }
        AppShortcut.Save -> state.saveCurrentRequest()
        AppShortcut.FindInBody -> state.requestFindInBody()
        AppShortcut.CloseTab -> state.closeTab(tab)
    }
    // Returns true even when Send did nothing, so callers stop propagating the key.
    return true
}
