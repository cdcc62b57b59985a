package com.calrolin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.model.OAuth1Config
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.state.RequestDraft

/** The pill of one OAuth 1.0 signature [method]; picking it sets the draft's signature method. */
@Composable
internal fun AuthPillContent(
    draft: RequestDraft,
    method: String,
    selectedModifier: Modifier,
    onDraftChange: (RequestDraft) -> Unit,
) {
    // Only the pill matching the draft's signature method gets selectedModifier; clicking replaces
    // oauth1 through copy, so other draft fields stay unchanged.
    val isSelected = draft.oauth1.signatureMethod == method
    OptionPill(
        text = method,
        selected = isSelected,
        onClick = {
            onDraftChange(
                draft.copy(oauth1 = draft.oauth1.copy(signatureMethod = method)),
            )
        },
        modifier = if (isSelected) selectedModifier else Modifier,
    )
}

/** A small rounded choice chip; the [selected] one is filled with the accent tint. */
@Composable
fun OptionPill(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = if (selected) AppThemeColors.accentBright else AppThemeColors.textSecondary,
        fontSize = 12.sp,
        modifier = modifier
            .clip(AppRadius.pill)
            .background(if (selected) AppThemeColors.accentSoft else Color.Transparent)
            .border(1.dp, if (selected) AppThemeColors.accentDim else AppThemeColors.border, AppRadius.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
