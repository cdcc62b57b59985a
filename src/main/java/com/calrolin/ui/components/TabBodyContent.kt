/*
 * Shows a response body as selectable monospace text, passing it through the secrets view first,
 * just as the headers tabs do with header values.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.calrolin.engine.HttpResponse
import com.calrolin.ui.AppThemeColors

/** Body tab content, rendered as a monospace block. */
@Composable
fun ColumnScope.TabBodyContent(
    response: HttpResponse,
    secrets: SecretsView,
) {
    MonospaceBody(secrets.render(response.body))
}

/** [text] as a selectable monospace block. */
@Composable
fun MonospaceBody(text: String) {
    // Compose Text cannot be selected on its own, so this container lets the user select and copy
    // the body.
    SelectionContainer {
        Text(text, color = AppThemeColors.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
    }
}
