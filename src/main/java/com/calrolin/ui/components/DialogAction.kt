package com.calrolin.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.calrolin.ui.AppThemeColors

/**
 * one of the actions a dialog can offer: [label] is the button text, [tint]
 * its color, the optional [icon] is shown with it, and [onClick] is what runs
 * when it's picked
 */
data class DialogAction(
    val label: String,
    val tint: Color,
    val icon: ImageVector? = null,
    val onClick: () -> Unit,
)

/**
 * A modal dialog: [title], an optional [text] above [content], and one button per action.
 * The actions close the dialog themselves; [onDismiss] runs on a click outside or Escape.
 */
@Composable
internal fun ActionDialog(
    title: String,
    text: String?,
    actions: List<DialogAction>,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit = {},
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                text?.let { Text(it) }
                content()
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                actions.forEach { action ->
                    TextButton(onClick = action.onClick) {
                        action.icon?.let { Icon(it, null, Modifier.padding(end = 4.dp).size(16.dp), tint = action.tint) }
                        Text(action.label, color = action.tint)
                    }
                }
            }
        },
        containerColor = AppThemeColors.elevated,
        titleContentColor = AppThemeColors.textPrimary,
        textContentColor = AppThemeColors.textSecondary,
    )
}
