package com.calrolin.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * [VisualTransformation] that highlights `{{...}}` placeholders via
 * [withTemplateSpans]. The map between input and output offsets is identity:
 * only styles are added, the text never changes.
 */
internal object TemplateTransformation : VisualTransformation {
    /**
     * Large or placeholder-free text comes back as the same instance. Otherwise the string is
     * appended whole and only spans are added, which keeps offsets aligned.
     */
    override fun filter(text: AnnotatedString): TransformedText =
        TransformedText(text.withTemplateSpans(), OffsetMapping.Identity)
}
