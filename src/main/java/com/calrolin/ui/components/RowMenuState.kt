/*
 * Keeps a row menu's open flag and size as Compose state, so composables reading either recompose
 * when it changes.
 */
package com.calrolin.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize

@Stable
internal class RowMenuState {
    var open by mutableStateOf(false)
    var size by mutableStateOf(IntSize.Zero)
    fun close() { open = false }
}
