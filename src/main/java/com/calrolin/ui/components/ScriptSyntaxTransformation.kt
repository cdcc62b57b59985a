package com.calrolin.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * [VisualTransformation] that colour-highlights an editable script buffer via
 * [highlightScriptInline]. Text longer than the size cap is shown unstyled.
 * The map between input and output offsets is identity because only styles
 * are added.
 */
internal object ScriptSyntaxTransformation : VisualTransformation {
    /**
     * Above [MAX_HIGHLIGHT_CHARS] characters the buffer is shown unstyled. Identity mapping holds
     * only while highlightScriptInline returns exactly the input characters.
     */
    override fun filter(text: AnnotatedString): TransformedText = TransformedText(
        text = if (text.text.length > MAX_HIGHLIGHT_CHARS) text else highlightScriptInline(text.text),
        offsetMapping = OffsetMapping.Identity,
    )
}
