package com.calrolin.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * hoisted state for the inline body search bar: the open flag, the query
 * itself, the regex and case-sensitivity switches, and the cursor (an index
 * into the matches, moved by [next] and [previous]); [focusPulse] bumps
 * whenever the bar is opened or its query is cleared
 */
@Stable
class BodySearchState {
    var open by mutableStateOf(false)
        private set
    var query by mutableStateOf("")
        private set
    var regexMode by mutableStateOf(false)
        private set
    var caseSensitive by mutableStateOf(false)
        private set
    var cursor by mutableStateOf(0)
        private set
    var focusPulse by mutableStateOf(0)
        private set

    fun openBar() {
        open = true
        focusPulse++
    }

    /**
     * Only the cursor resets; the query and switches stay, so reopening shows the last search.
     */
    fun close() {
        open = false
        cursor = 0
    }

    fun toggle() = if (open) close() else openBar()

    /**
     * A new query changes the match list, so the cursor restarts at the first match; the same
     * holds for the regex and case switches.
     */
    fun onQueryChange(v: String) {
        query = v
        cursor = 0
    }

    fun clear() {
        query = ""
        cursor = 0
        focusPulse++
    }

    fun setRegex(on: Boolean) {
        regexMode = on
        cursor = 0
    }

    fun updateCaseSensitive(on: Boolean) {
        caseSensitive = on
        cursor = 0
    }

    fun next() {
        cursor++
    }

    fun previous() {
        cursor--
    }
}
