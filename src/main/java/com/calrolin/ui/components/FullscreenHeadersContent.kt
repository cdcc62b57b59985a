package com.calrolin.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calrolin.engine.HttpResponse

/**
 * Headers block for the fullscreen dialog: one key→value row per header,
 * with multiple values joined by "; ".
 */
@Composable
fun ColumnScope.FullscreenHeadersContent(
    response: HttpResponse,
    secrets: SecretsView,
) {
    // Row order follows response.headers iteration, and a header with an empty value list still
    // gets a row with empty text.
    for ((name, values) in response.headers) {
        KVRow(name, secrets.render(values.joinToString("; ")))
    }
}
