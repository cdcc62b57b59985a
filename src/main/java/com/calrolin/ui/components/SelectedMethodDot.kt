package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.calrolin.model.HttpMethod

private class SelectedMethodDot(
    private val isSelected: Boolean,
    private val method: HttpMethod,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Draws nothing when unselected, so no dot takes up space.
        if (isSelected) {
            Dot(methodColor(method), 6.dp)
        }
    }
}
