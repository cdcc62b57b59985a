package com.calrolin.ui.components

import androidx.compose.ui.text.TextLayoutResult

// True once the layout was computed for text of the current value's length.
private fun layoutMatchesValue(
    value: String,
): suspend (TextLayoutResult?) -> Boolean = { result ->
    result != null && result.layoutInput.text.length == value.length
}
