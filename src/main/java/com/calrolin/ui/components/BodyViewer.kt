/*
 * Turns a response body into styled, line-counted chunks and shows them in a scrollable,
 * searchable read-only view. ResponseBodyView runs renderBody and the search off the UI thread and
 * hands the matches and the wrapped current match to BodyViewer. BodyViewer precomputes each
 * chunk's vertical band from measured line metrics, then a scroll watcher realizes only the chunks
 * near the viewport and drops the layouts of the rest; each realized chunk's layout feeds the
 * gutter, the match rectangles and the link clicks. BodySearchBar edits the shared
 * BodySearchState, whose query, modes and cursor drive both effects.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.engine.openInBrowser
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.appScrollbarStyle
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lines per chunk: a chunk is laid out whole, so it stays small, and the chunks stay few. */
private const val CHUNK_LINES = 200

/** Longest row laid out as one: a wider text cannot be measured (and nobody reads it sideways). */
private const val MAX_LINE_CHARS = 10_000

/**
 * [raw] formatted and coloured as far as the project's cap allows ([highlightBodyPretty]), cut into
 * chunks of [CHUNK_LINES] lines so that a long body is laid out only where it is seen. A line
 * longer than [MAX_LINE_CHARS] goes in pieces of its own, only the first of which counts as a line.
 */
internal fun renderBody(raw: String): RenderedBody {
    val highlighted = highlightBodyPretty(raw)
    val text = highlighted.text.text
    // Styles are handed out in one pass: AnnotatedString.subSequence scans every span for every chunk.
    val spans = highlighted.text.spanStyles.sortedBy { it.start }
    // Index of the first span that can still touch a chunk; chunks come in rising order, so it
    // only moves forward.
    var firstSpan = 0
    val chunks = ArrayList<BodyChunk>()
    fun emit(start: Int, end: Int, lines: Int) {
        val styled = AnnotatedString.Builder(text.substring(start, end))
        // Spans wholly before this chunk are skipped for good; sorting is by start, so a short
        // span left behind is caught by the end test below.
        while (firstSpan < spans.size && spans[firstSpan].end <= start) firstSpan++
        for (n in firstSpan until spans.size) {
            val span = spans[n]
            // Sorting by start means the first span starting at or past the chunk's end ends the
            // scan.
            if (span.start >= end) break
            // A span across the chunk's edge is clipped and shifted: a span 190..230 in a chunk
            // 200..400 becomes 0..30.
            if (span.end > start) styled.addStyle(span.item, maxOf(span.start, start) - start, minOf(span.end, end) - start)
        }
        chunks += BodyChunk(styled.toAnnotatedString(), start, lines)
    }
    var chunkStart = 0
    var lineStart = 0
    var lines = 0
    var longest = 0
    // Runs one past the end, so the last line, with or without a trailing newline, is closed like
    // any other.
    for (i in 0..text.length) {
        if (i < text.length && text[i] != '\n') continue
        // An over-long line flushes the lines gathered so far, up to the newline before it, then
        // goes out in pieces: 25,000 characters make pieces of 10,000, 10,000 and 5,000 counting
        // 1, 0 and 0 lines.
        if (i - lineStart > MAX_LINE_CHARS) {
            if (lines > 0) emit(chunkStart, lineStart - 1, lines)
            for (from in lineStart until i step MAX_LINE_CHARS) {
                emit(from, minOf(from + MAX_LINE_CHARS, i), if (from == lineStart) 1 else 0)
            }
            // No other line can be longer than the cap, so setting it outright equals taking the
            // maximum.
            longest = MAX_LINE_CHARS
            chunkStart = i + 1
            lineStart = i + 1
            lines = 0
            continue
        }
        longest = maxOf(longest, i - lineStart)
        lineStart = i + 1
        // A text ending in a newline gets a last empty line; an empty text gives one empty chunk
        // of one line, with no line numbers.
        if (++lines == CHUNK_LINES || i == text.length) {
            // The newline between two chunks belongs to neither: each chunk is laid out on its own.
            emit(chunkStart, i, lines)
            chunkStart = i + 1
            lines = 0
        }
    }
    // Numbers are shown only when there is more than one line in all.
    return RenderedBody(chunks, text, highlighted.baseColor, lineNumbers = chunks.sumOf { it.lines } > 1, longestLine = longest)
}

/**
 * The response body: rendered off the UI thread (the previous body stays, dimmed, while a new one
 * is [RenderedBody.pending]), with the find bar of [search] above it while it is open.
 */
@Composable
internal fun ResponseBodyView(raw: String, search: BodySearchState, modifier: Modifier = Modifier) {
    // Keyed on the theme as well, since colours are baked into the spans; a new key cancels a
    // render still running and starts over.
    val body by produceState(RenderedBody(emptyList(), "", AppThemeColors.textPrimary, pending = true), raw, AppThemeColors.isDark) {
        // The old chunks stay but are marked pending, which dims them until the new render
        // replaces the value.
        value = value.copy(pending = true)
        value = withContext(Dispatchers.Default) { renderBody(raw) }
    }
    var result by remember { mutableStateOf(BodySearchResult()) }
    // cursor is not a key, so stepping through matches never searches again; a new body, query or
    // switch does.
    LaunchedEffect(body.text, search.open, search.query, search.regexMode, search.caseSensitive) {
        result = if (search.open) withContext(Dispatchers.Default) { matchBodySearch(body.text, search.query, search) } else BodySearchResult()
    }
    val count = result.matches.size
    // next and previous move the cursor freely; it wraps around the matches here.
    val current = if (count == 0) -1 else Math.floorMod(search.cursor, count)
    Column(modifier) {
        if (search.open) BodySearchBar(search, result, current)
        BodyViewer(body, result.matches, result.matches.getOrNull(current), Modifier.weight(1f).fillMaxWidth().alpha(if (body.pending) 0.5f else 1f))
    }
}

/**
 * The chunked, read-only body view. Only the chunks within a screen of the visible band are
 * realized; the others are placeholders of their exact height ([BodyTextMetrics]), so the scroll
 * range is right from the start. Lines are numbered ([LineGutter]), matches are painted
 * ([BodyHighlightRects]) and the [current] one is scrolled into view; links open on a click.
 */
@Composable
private fun BodyViewer(body: RenderedBody, matches: List<IntRange>, current: IntRange?, modifier: Modifier) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val style = TextStyle(color = body.baseColor, fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 18.sp)
    // One row of 100 zeros gives the single-line height and, divided by 100, the width of one
    // monospace cell; two rows minus one give what each further line adds.
    val metrics = remember(measurer, density) {
        val one = measurer.measure("0".repeat(100), style, softWrap = false)
        val two = measurer.measure("0\n0", style, softWrap = false)
        BodyTextMetrics(one.size.height, two.size.height - one.size.height, one.size.width / 100f)
    }
    val totalLines = body.chunks.sumOf { it.lines }
    // The gutter is sized for the largest number's digit count: 1,234 lines give 4 digit cells.
    val gutter = if (!body.lineNumbers) null else remember(metrics, totalLines) {
        LineGutter(measurer, style.copy(color = AppThemeColors.textMuted), metrics.charWidth, totalLines.toString().length, gap = 14)
    }
    val gutterWidth = gutter?.width ?: 0
    // Bands are known before any layout: with no soft wrap a chunk is exactly as tall as its lines.
    val views = remember(body.chunks, metrics) {
        var y = 0f
        // Only the first chunk starts realized, so the top of the body shows before the scroll
        // watcher runs.
        body.chunks.mapIndexed { i, chunk ->
            BodyChunkView(realized = i == 0).apply {
                bandTop = y
                y += metrics.heightOf(chunk.lines)
                bandBottom = y
            }
        }
    }
    val firstLines = remember(body.chunks) { body.chunks.runningFold(0) { n, chunk -> n + chunk.lines } }
    val vScroll = rememberScrollState()
    val hScroll = rememberScrollState()
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(views) {
        // With a 600px viewport scrolled to 3000, a chunk stays realized only if its band reaches
        // into 2400..4200.
        snapshotFlow { vScroll.value to viewport.height }.collect { (top, height) ->
            views.forEach { view ->
                // A screen above and below stay realized, so a scroll seldom shows an empty band.
                val near = view.bandBottom >= top - height && view.bandTop <= top + 2 * height
                if (view.realized != near) {
                    view.realized = near
                    // Dropping the layout stops the gutter from drawing numbers for a chunk that
                    // is now only a spacer.
                    if (!near) view.layout = null
                }
            }
        }
    }
    LaunchedEffect(current, views) {
        val range = current ?: return@LaunchedEffect
        // The chunk holding the match is the last one starting at or before it; a match in a long
        // line's later piece lands in that piece.
        val index = body.chunks.indexOfLast { it.start <= range.first }.coerceAtLeast(0)
        val text = body.chunks[index].text.text
        val local = (range.first - body.chunks[index].start).coerceIn(0, text.length)
        val line = text.subSequence(0, local).count { it == '\n' }
        // The match's line inside the chunk, counted by the newlines before it, gives its y below
        // the chunk's band top.
        val y = views[index].bandTop + if (line == 0) 0 else metrics.heightOf(line)
        // Scrolls only when the match is above the view or within its last two lines, and then
        // puts it a third of the way down.
        if (y < vScroll.value || y > vScroll.value + viewport.height - 2 * metrics.lineHeight) {
            vScroll.animateScrollTo((y - viewport.height / 3).toInt().coerceAtLeast(0))
        }
        // Column times cell width; on the chunk's first line lastIndexOf gives -1, so the column
        // is the offset itself.
        val x = (local - text.lastIndexOf('\n', local - 1) - 1) * metrics.charWidth
        // The right margin keeps six cells and the gutter's width clear.
        if (x < hScroll.value || x > hScroll.value + viewport.width - gutterWidth - 6 * metrics.charWidth) {
            hScroll.animateScrollTo((x - viewport.width / 3).toInt().coerceAtLeast(0))
        }
    }
    val scope = rememberCoroutineScope()
    // Opening the browser runs on the IO dispatcher, off the UI thread, in a scope that ends with
    // this composable.
    val openLink: (String) -> Unit = { url -> scope.launch(Dispatchers.IO) { openInBrowser(url) } }
    // Every chunk box gets this width, so the horizontal scroll range fits the longest line plus
    // the gutter and 24px.
    val width = with(density) { (gutterWidth + ceil(body.longestLine * metrics.charWidth).toInt() + 24).toDp() }
    Box(modifier.onSizeChanged { viewport = it }) {
        SelectionContainer {
            Column(Modifier.fillMaxSize().verticalScroll(vScroll).horizontalScroll(hScroll).padding(start = 8.dp)) {
                body.chunks.forEachIndexed { i, chunk ->
                    val view = views[i]
                    Box(
                        Modifier.width(width).drawBehind {
                            val layout = view.layout ?: return@drawBehind
                            // Numbers go at each laid-out line's baseline; a long line's
                            // continuation pieces count 0 lines and get none.
                            for (line in 0 until minOf(layout.lineCount, chunk.lines)) gutter?.draw(this, firstLines[i] + line + 1, layout.getLineBaseline(line))
                        },
                    ) {
                        if (view.realized) {
                            val rects = remember(view.layout, matches, current) {
                                view.layout?.matchRects(chunk.start, matches, current) ?: BodyHighlightRects()
                            }
                            // The text starts after the gutter's width, while the numbers are
                            // painted behind it by the enclosing Box.
                            BasicText(
                                chunk.text,
                                Modifier.padding(start = with(density) { gutterWidth.toDp() })
                                    .drawBehind {
                                        // The current match is painted after the others and more
                                        // opaque, so it stands out where they overlap.
                                        rects.others.forEach { drawRect(AppThemeColors.accent.copy(alpha = 0.28f), it.topLeft, it.size) }
                                        rects.current.forEach { drawRect(AppThemeColors.warning.copy(alpha = 0.55f), it.topLeft, it.size) }
                                    }
                                    .bodyLinks(chunk.text.text) { view.layout }
                                    .linkClicks(chunk.text.text, { view.layout }, openLink),
                                style = style,
                                softWrap = false,
                                onTextLayout = { view.layout = it },
                            )
                        } else {
                            // An unrealized chunk keeps its exact band height, so the scroll
                            // offsets of everything below it stay valid.
                            Spacer(Modifier.height(with(density) { metrics.heightOf(chunk.lines).toDp() }))
                        }
                    }
                }
            }
        }
        // Both scrollbars are overlaid on the viewport's right and bottom edges.
        VerticalScrollbar(rememberScrollbarAdapter(vScroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight(), style = appScrollbarStyle)
        HorizontalScrollbar(rememberScrollbarAdapter(hScroll), Modifier.align(Alignment.BottomStart).fillMaxWidth(), style = appScrollbarStyle)
    }
}

/** The rects of the [matches] that fall in this chunk (which starts at [chunkStart] of the body), line by line. */
private fun TextLayoutResult.matchRects(chunkStart: Int, matches: List<IntRange>, current: IntRange?): BodyHighlightRects {
    // The chunk's span in body offsets comes from the laid-out text's length.
    val chunkEnd = chunkStart + layoutInput.text.length
    val others = ArrayList<Rect>()
    val currentRects = ArrayList<Rect>()
    for (match in matches) {
        // match.last is inclusive; ranges wholly outside this chunk are skipped.
        if (match.last < chunkStart || match.first >= chunkEnd) continue
        val start = maxOf(match.first, chunkStart) - chunkStart
        // A match running past the chunk is cut at its end and continues in the next chunk's
        // rects.
        val end = minOf(match.last + 1, chunkEnd) - chunkStart
        val firstLine = getLineForOffset(start)
        val lastLine = getLineForOffset(end)
        // A match spanning lines gets one rect per line: from its start to the line's right edge,
        // whole lines between, and from the line's left edge to its end.
        for (line in firstLine..lastLine) {
            val left = if (line == firstLine) getHorizontalPosition(start, true) else getLineLeft(line)
            val right = if (line == lastLine) getHorizontalPosition(end, true) else getLineRight(line)
            (if (match == current) currentRects else others) += Rect(left, getLineTop(line), right, getLineBottom(line))
        }
    }
    return BodyHighlightRects(others, currentRects)
}

/**
 * Opens the link under a click (not a drag, which selects). Seen in the initial pass, before the
 * text selection takes the gesture.
 */
private fun Modifier.linkClicks(text: String, layout: () -> TextLayoutResult?, open: (String) -> Unit): Modifier =
    pointerInput(text) {
        awaitEachGesture {
            // The initial pass with requireUnconsumed = false lets the click be seen even if
            // something else consumes the press.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val up = waitForUpOrCancellation(PointerEventPass.Initial) ?: return@awaitEachGesture
            // Beyond touch slop the gesture is a selection drag; a cancelled gesture already
            // returned null above and opens nothing.
            if ((up.position - down.position).getDistance() > viewConfiguration.touchSlop) return@awaitEachGesture
            layout()?.hoveredLinkAt(text, up.position)?.let { open(it.link.url) }
        }
    }

/**
 * The find bar: the query (Enter for the next match, Shift+Enter for the previous, Escape to
 * close), the regex and case switches, and where the [current] match stands among all of them.
 */
@Composable
private fun BodySearchBar(state: BodySearchState, result: BodySearchResult, current: Int) {
    val focus = remember { FocusRequester() }
    // Each change of focusPulse refocuses the field, including while the bar is already open.
    LaunchedEffect(state.focusPulse) { focus.requestFocus() }
    Row(
        Modifier.fillMaxWidth().background(AppThemeColors.elevated).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        BasicTextField(
            state.query,
            state::onQueryChange,
            Modifier.weight(1f).clip(AppRadius.sm).background(AppThemeColors.surface).padding(horizontal = 8.dp, vertical = 5.dp)
                .focusRequester(focus)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down is handled; returning true keeps Enter and Escape from
                    // reaching the field.
                    when (event.key) {
                        Key.Enter, Key.NumPadEnter -> { if (event.isShiftPressed) state.previous() else state.next(); true }
                        Key.Escape -> { state.close(); true }
                        else -> false
                    }
                },
            singleLine = true,
            textStyle = TextStyle(color = AppThemeColors.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 12.sp),
            cursorBrush = SolidColor(AppThemeColors.accent),
            decorationBox = { field ->
                Box {
                    if (state.query.isEmpty()) Text("Find in body", color = AppThemeColors.textMuted, fontSize = 12.sp)
                    field()
                }
            },
        )
        SearchToggle(".*", state.regexMode) { state.setRegex(!state.regexMode) }
        SearchToggle("Aa", state.caseSensitive) { state.updateCaseSensitive(!state.caseSensitive) }
        val count = result.matches.size
        Text(
            when {
                // An invalid regex shows this in place of the count, in rose.
                result.invalidPattern -> "Invalid pattern"
                state.query.isEmpty() -> ""
                count == 0 -> "No matches"
                // Past the cap the count is only a lower bound.
                result.limitReached -> "${current + 1} of $count+"
                else -> "${current + 1} of $count"
            },
            color = if (result.invalidPattern) AppThemeColors.rose else AppThemeColors.textSecondary,
            fontSize = 12.sp,
        )
        // Previous and next are disabled when there are no matches; Close always works.
        SearchIcon(Icons.Filled.KeyboardArrowUp, "Previous match", count > 0, state::previous)
        SearchIcon(Icons.Filled.KeyboardArrowDown, "Next match", count > 0, state::next)
        SearchIcon(Icons.Filled.Close, "Close", true, state::close)
    }
}

/**
 * A text switch for a search mode, highlighted while on.
 */
@Composable
private fun SearchToggle(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(AppRadius.xs).background(if (on) AppThemeColors.accentSoft else AppThemeColors.surface)
            .clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 3.dp),
        color = if (on) AppThemeColors.accentBright else AppThemeColors.textMuted,
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp,
    )
}

/**
 * A clickable icon that dims and ignores clicks while disabled.
 */
@Composable
private fun SearchIcon(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    Icon(
        icon,
        label,
        Modifier.size(22.dp).clip(AppRadius.xs).clickable(enabled = enabled, onClick = onClick).padding(2.dp),
        tint = if (enabled) AppThemeColors.textSecondary else AppThemeColors.textMuted.copy(alpha = 0.5f),
    )
}
