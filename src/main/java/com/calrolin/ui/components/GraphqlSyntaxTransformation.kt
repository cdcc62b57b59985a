package com.calrolin.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Colours a GraphQL query document while it is edited.
 *
 * `VisualTransformation` only changes how the [androidx.compose.ui.text.AnnotatedString]
 * is *painted*; the underlying text and cursor positions are untouched, so the field
 * keeps full caret/selection behaviour — only the glyphs pick up colour.
 * Highlighting is delegated to [highlightGraphqlInline]; template spans are then
 * applied on top.
 */
object GraphqlSyntaxTransformation : VisualTransformation {
    /**
     * OffsetMapping.Identity is correct only while the painted text keeps exactly the length of
     * raw. Any inserted or removed character would misplace the caret and selection.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Very large documents skip the GraphQL highlighter and keep their incoming spans.
        val out =
            if (raw.length > MAX_HIGHLIGHT_CHARS) text
            else highlightGraphqlInline(raw)
        // `{{var}}` template spans are applied after the GraphQL colouring.
        return TransformedText(out.withTemplateSpans(), OffsetMapping.Identity)
    }
}
