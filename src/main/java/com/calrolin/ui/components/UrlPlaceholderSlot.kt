package com.calrolin.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.state.RequestDraft

/** The URL field's decoration: an example URL as a hint while the field is empty and unfocused. */
@Composable
internal fun UrlPlaceholderSlot(
    draft: RequestDraft,
    urlFocused: MutableState<Boolean>,
    inner: @Composable () -> Unit,
) {
    // The hint shows only while the URL is empty and unfocused. inner runs on every path, so
    // the editable field is always present, even under the hint.
    if (draft.url.isEmpty() && !urlFocused.value) {
        Text(
            text = "https://api.example.com/users/{{var.id}}",
            color = AppThemeColors.textMuted,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
    inner()
}
