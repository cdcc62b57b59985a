package com.calrolin.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * a [VisualTransformation] that syntax-highlights a JSON or XML body in the
 * editor, detected purely by sniffing the content, and then adds the template
 * spans on top
 */
object BodySyntaxTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val styled = when {
            // very large bodies are left unhighlighted
            raw.length > MAX_HIGHLIGHT_CHARS -> text
            // JSON is tested first, so content that passes both checks is highlighted as JSON.
            looksLikeJson(raw) -> highlightJsonInline(raw)
            looksLikeXml(raw) -> highlightXmlInline(raw)
            else -> text
        }
        // The identity offset mapping holds only while the highlighting and template spans add
        // styles without changing the text's characters.
        return TransformedText(styled.withTemplateSpans(), OffsetMapping.Identity)
    }
}
