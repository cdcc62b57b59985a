package com.calrolin.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calrolin.engine.HttpResponse

/** Body tab content, rendered as a monospace block. */
@Composable
fun ColumnScope.TabBodyContent(
    response: HttpResponse,
    secrets: SecretsView,
) {
    // The body is displayed only after passing through secrets.render.
    MonospaceBody(secrets.render(response.body))
}
