package com.calrolin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calrolin.model.HttpMethod
import com.calrolin.ui.AppThemeColors

/** The mark of the selected method: a dot in [method]'s colour while [isSelected]. */
@Composable
internal fun SelectedMethodDot(
    isSelected: Boolean,
    method: HttpMethod,
) {
    // Draws nothing when unselected, so no dot takes up space.
    if (isSelected) {
        Dot(methodColor(method), 6.dp)
    }
}

/** A filled circle of [size]. */
@Composable
fun Dot(color: Color, size: Dp) {
    Box(Modifier.size(size).background(color, CircleShape))
}

/** The theme colour of [method]; each method has its own. */
fun methodColor(method: HttpMethod): Color = when (method) {
    HttpMethod.GET -> AppThemeColors.get
    HttpMethod.POST -> AppThemeColors.post
    HttpMethod.PUT -> AppThemeColors.put
    HttpMethod.PATCH -> AppThemeColors.patch
    HttpMethod.DELETE -> AppThemeColors.delete
    HttpMethod.HEAD -> AppThemeColors.teal
    HttpMethod.OPTIONS -> AppThemeColors.other
}
