package com.calrolin.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calrolin.engine.HttpResponse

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
