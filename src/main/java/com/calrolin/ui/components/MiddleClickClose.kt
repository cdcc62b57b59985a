/*
 * Watches pointer events and, on a middle-button press, consumes the press and calls the close
 * callback.
 */
package com.calrolin.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isTertiaryPressed

internal suspend fun AwaitPointerEventScope.awaitMiddleClickClose(
    currentOnClose: State<() -> Unit>,
) {
    while (true) {
        // The Initial pass runs before child handlers, so they see this press as already consumed.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press && event.buttons.isTertiaryPressed) {
            event.changes.forEach { it.consume() }
            // Reading value at each press calls the newest callback, not the one present when the
            // loop started.
            currentOnClose.value()
        }
    }
}
