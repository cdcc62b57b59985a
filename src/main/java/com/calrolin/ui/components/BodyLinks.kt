package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.calrolin.ui.AppThemeColors

/** How far a link scan reaches on either side of the offset. */
const val MAX_LINK_CHARS = 2048

private fun Char.isLinkChar(): Boolean =
    code > 0x20 && this != '"' && this != '\'' && this != '<' &&
        this != '>' && this != '`' && this != '\u00A0'

/** Length of the link prefix starting at [at], or 0 when there is none. */
private fun CharSequence.linkPrefixAt(at: Int): Int = when (this[at]) {
    'H', 'h' -> when {
        regionMatches(at, "https://", 0, 8, ignoreCase = true) -> 8
        regionMatches(at, "http://", 0, 7, ignoreCase = true) -> 7
        else -> 0
    }
    'W', 'w' -> if (regionMatches(at, "www.", 0, 4, ignoreCase = true)) 4 else 0
    else -> 0
}

/** True when `[from, end)` holds more [close] characters than matching openers. */
private fun CharSequence.closesUnopened(from: Int, end: Int, close: Char): Boolean {
    val open = when (close) { ')' -> '('; ']' -> '['; else -> '{' }
    var depth = 0
    for (i in from until end) {
        when (this[i]) { open -> depth++; close -> depth-- }
    }
    return depth < 0
}

/** The link [offset] rests on, if any: `[start, end)` into the text plus its URL. */
fun linkAt(text: CharSequence, offset: Int): BodyLink? {
    if (offset !in text.indices || !text[offset].isLinkChar()) return null
    val floor = maxOf(0, offset - MAX_LINK_CHARS)

    // The prefix sits at the start of the run of link characters or right
    // after a non-alphanumeric character inside it; the first one found wins.
    var runStart = offset
    while (runStart > floor && text[runStart - 1].isLinkChar()) runStart--
    var start = -1
    var prefix = 0
    for (i in runStart..offset) {
        if (i > runStart && text[i - 1].isLetterOrDigit()) continue
        prefix = text.linkPrefixAt(i)
        if (prefix > 0) {
            start = i
            break
        }
    }
    if (start < 0) return null

    val ceiling = minOf(text.length, offset + MAX_LINK_CHARS)
    var end = offset + 1
    while (end < ceiling && text[end].isLinkChar()) end++

    // Trim trailing punctuation; a closer is trimmed only when it has no
    // matching opener within [start, end).
    while (end > start + prefix) {
        when (val c = text[end - 1]) {
            '.', ',', ';', ':', '!', '?' -> Unit
            ')', ']', '}' -> if (!text.closesUnopened(start, end, c)) break
            else -> break
        }
        end--
    }
    if (offset >= end || end <= start + prefix || !text[start + prefix].isLetterOrDigit()) {
        return null
    }
    // Decode HTML-escaped ampersands.
    val rest = text.subSequence(start + prefix, end).toString().replace("&amp;", "&")
    val scheme = if (prefix == 4) "https://www."
        else text.subSequence(start, start + prefix).toString().lowercase()
    return BodyLink(start, end, scheme + rest)
}

/** Character under [position], or -1 when the pointer is not over glyphs. */
private fun TextLayoutResult.characterAt(position: Offset): Int {
    val length = layoutInput.text.length
    if (length == 0 || position.y < 0f || position.y >= size.height) return -1
    val line = getLineForVerticalPosition(position.y)
    if (position.x < getLineLeft(line) || position.x >= getLineRight(line)) return -1
    val caret = getOffsetForPosition(position)
    // The nearest caret covers glyph halves; the pointer must be ON a glyph.
    for (i in caret downTo (caret - 1)) {
        if (i in 0 until length && getBoundingBox(i).contains(position)) return i
    }
    return -1
}

/** The link under [position], with its bounds on the line where it starts. */
internal fun TextLayoutResult.hoveredLinkAt(text: CharSequence, position: Offset): HoveredLink? {
    val link = linkAt(text, characterAt(position)) ?: return null
    val line = getLineForOffset(link.start)
    val begin = getHorizontalPosition(link.start, usePrimaryDirection = true)
    val end = getHorizontalPosition(link.end, usePrimaryDirection = true)
    return HoveredLink(
        link,
        Rect(minOf(begin, end), getLineTop(line), maxOf(begin, end), getLineBottom(line)),
        getLineBaseline(line),
    )
}

/**
 * Tracks the link under the pointer in a rendered body: the hovered link is
 * underlined in the bright accent colour and the hand cursor is shown.
 * Layout reads are guarded so one failed layout cannot end the input loop.
 */
@Composable
fun Modifier.bodyLinks(
    text: CharSequence,
    layout: () -> TextLayoutResult?,
): Modifier {
    // Lets the long-running input loop read the latest layout lambda without restarting.
    val currentLayout by rememberUpdatedState(layout)
    val hovered = remember(text) { mutableStateOf<HoveredLink?>(null) }
    // Recomposes only when the hover flips between some link and none.
    val overLink by remember(hovered) { derivedStateOf { hovered.value != null } }
    return pointerInput(text) {
        fun pointAt(position: Offset) {
            val current = hovered.value
            // Skips layout queries while the pointer stays inside the current link's rect.
            if (current?.bounds?.contains(position) == true) return // still over the same link
            val found = runCatching {
                currentLayout()?.hoveredLinkAt(text, position)
            }.getOrNull()
            // Leaves the state unwritten for null to null, so idle movement triggers no redraw.
            if (found != null || current != null) hovered.value = found
        }
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                event.changes.firstOrNull()?.let { pointAt(it.position) }
            }
        }
    }
        .drawBehind {
            hovered.value?.let { hit ->
                val y = hit.baseline + 2.dp.toPx()
                drawLine(
                    color = AppThemeColors.accentBright,
                    start = Offset(hit.bounds.left, y),
                    end = Offset(hit.bounds.right, y),
                    strokeWidth = 1.dp.toPx(),
                )
            }
        }
        .then(
            if (overLink) Modifier.pointerHoverIcon(PointerIcon.Hand, overrideDescendants = true)
            else Modifier
        )
}
