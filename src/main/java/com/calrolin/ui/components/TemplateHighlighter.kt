package com.calrolin.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.calrolin.ui.AppThemeColors

/** Template placeholder `{{...}}`. */
private val TemplateStyle: SpanStyle
    get() = SpanStyle(color = AppThemeColors.template)

/**
 * Adds the template tint to every `{{...}}` placeholder on top of the styles
 * already present in the string.
 */
internal fun AnnotatedString.withTemplateSpans(): AnnotatedString {
    // Skip very large buffers and text without any placeholder opener.
    if (text.length > MAX_HIGHLIGHT_CHARS || "{{" !in text) return this
    // An opener without a closing `}}` ends the scan, so later placeholders stay untinted.
    val ranges = templateRanges(text)
    if (ranges.isEmpty()) return this
    return buildAnnotatedString {
        append(this@withTemplateSpans)
        for ((start, end) in ranges) {
            addStyle(TemplateStyle, start, end)
        }
    }
}

/** `{{...}}` placeholder ranges in [text]. */
private fun templateRanges(text: String): List<Pair<Int, Int>> {
    val ranges = ArrayList<Pair<Int, Int>>()
    var i = 0
    // Stops one short of the end because each check also reads text[i + 1].
    while (i < text.length - 1) {
        if (text[i] == '{' && text[i + 1] == '{') {
            // Balance nested placeholders so `{{a {{b}} c}}` is one span.
            var depth = 0
            var j = i
            var end = -1
            while (j < text.length - 1) {
                when {
                    // Pairs consume two characters, so `{{{` counts one opener and then scans on
                    // from the third brace.
                    text[j] == '{' && text[j + 1] == '{' -> { depth++; j += 2 }
                    text[j] == '}' && text[j + 1] == '}' -> {
                        depth--; j += 2
                        // end is exclusive: the offset just past the closing `}}`.
                        if (depth == 0) { end = j; break }
                    }
                    else -> j++
                }
            }
            if (end > 0) {
                ranges.add(i to end)
                // Resumes after the span, so nested openers are never started as separate spans.
                i = end
                continue
            } else break
        }
        i++
    }
    return ranges
}
