package com.calrolin.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.engine.HttpResponse
import com.calrolin.ui.AppThemeColors

/**
 * Headers tab content: key→value list, with multiple values of one
 * header joined by "; ".
 */
@Composable
fun ColumnScope.TabHeadersContent(
    response: HttpResponse,
    secrets: SecretsView,
) {
    // Values are joined before secrets.render, so it sees one string: values ["a", "b"] become "a;
    // b".
    response.headers.forEach { (name, values) ->
        KVRow(name, secrets.render(values.joinToString("; ")))
    }
}

/** One header line: the name in the key colour, then its value, both monospace. */
@Composable
fun KVRow(name: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(
            name,
            color = AppThemeColors.jsonKey,
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp,
            modifier = Modifier.widthIn(max = 260.dp).padding(end = 12.dp),
        )
        Text(value, color = AppThemeColors.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
    }
}
