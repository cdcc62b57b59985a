/*
 * Wraps the Material 3 OutlinedTextField with the app's shape and colours, passing value and
 * onValueChange straight through, so the caller owns the text state.
 */
package com.calrolin.ui.components

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppThemeColors

/** The app's outlined text field: a floating [label] on a [backgroundColor] fill. */
@Composable
fun SynapseTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    singleLine: Boolean = true,
    backgroundColor: Color = AppThemeColors.surface,
) {
    // Focused and unfocused fills share backgroundColor, so only the border changes on focus, from
    // the border colour to the accent; singleLine defaults to true.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = singleLine,
        shape = AppRadius.md,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = backgroundColor,
            unfocusedContainerColor = backgroundColor,
            focusedBorderColor = AppThemeColors.accent,
            unfocusedBorderColor = AppThemeColors.border,
        ),
    )
}
