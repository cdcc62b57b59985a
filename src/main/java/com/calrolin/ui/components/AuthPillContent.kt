package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calrolin.model.OAuth1Config
import com.calrolin.ui.state.RequestDraft

private class AuthPillContent(
    private val draft: RequestDraft,
    private val method: String,
    private val activeMethod: Modifier,
    private val onDraftChange: (RequestDraft) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the pill matching the draft's signature method gets activeMethod; clicking replaces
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
            modifier = if (isSelected) activeMethod else Modifier,
        )
    }
}
