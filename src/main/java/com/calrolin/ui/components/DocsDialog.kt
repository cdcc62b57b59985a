/*
 * Shows the bundled markdown documents in a dialog window, with a sidebar of documents on the left
 * and the open document rendered on the right. DocsDialog opens a window sized by
 * rememberFittedDialogState, and DocsMarkdownPage keeps the selected index. For that index it
 * loads the resource with loadDoc, splits it into MdBlock values with parseMarkdown, and draws
 * each block through MarkdownBlock and inlineMarkdown. A MarkdownLinkScope links the two halves:
 * headings report their laid-out tops into a map, and anchor clicks, from the table of contents or
 * from `#anchor` links, animate the shared ScrollState to those tops.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import com.calrolin.engine.openInBrowser
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.appScrollbarStyle
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Sidebar order follows this list, and `selected` stores an index into it, so index 0 ("About") is
 * the document shown first.
 */
private val DOCS = listOf(
    DocEntry("About", "texts/1_ABOUT_APP.md", Icons.Default.Info),
    DocEntry("First Steps", "texts/2_FIRST_STEPS.md", Icons.Default.PlayArrow),
    DocEntry("FAQ", "texts/3. FAQ.md", Icons.AutoMirrored.Filled.HelpOutline),
    DocEntry("Privacy Policy", "texts/4. PRIVACY_POLICY.md", Icons.Default.PrivacyTip),
    DocEntry("Terms of Use", "texts/5. TERMS_OF_USE.md", Icons.Default.Gavel)
)

/**
 * Reads the whole resource as one string and closes the stream via `use`; a missing resource
 * yields a markdown line wrapped in underscores, so the page shows the path in italics instead of
 * failing.
 */
private fun loadDoc(resource: String): String {
    // Paths are resolved from the classpath root of the context class loader, which is why the
    // DOCS entries carry no leading slash.
    val loader = Thread.currentThread().contextClassLoader
    return loader.getResourceAsStream(resource)?.bufferedReader()?.use { it.readText() }
        ?: "_Document not found: ${resource}_"
}

/**
 * Closing the window only calls onDismiss, so the caller must remove this composable to hide it;
 * the requested 1100×780 dp is shrunk on smaller screens.
 */
@Composable
fun DocsDialog(onDismiss: () -> Unit) {
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberFittedDialogState(width = 1100.dp, height = 780.dp),
        title = "Synapse — Documentation"
    ) {
        DocsMarkdownPage()
    }
}

/**
 * The documentation page: the documents on the left, with the open one's headings beneath it as
 * a table of contents, and the rendered document on the right. Heading entries and `#anchor`
 * links scroll to their heading; other links open in the browser.
 */
@Composable
private fun DocsMarkdownPage() {
    // Every state below is keyed on this index, so picking another document rebuilds the blocks,
    // the scroll position, the heading map and the link scope together.
    var selected by remember { mutableStateOf(0) }
    // Loading and parsing run once per selection, not on every recomposition.
    val blocks = remember(selected) { parseMarkdown(loadDoc(DOCS[selected].resource)) }
    // A new document starts at its top.
    val scroll = remember(selected) { ScrollState(0) }
    // Click callbacks are not composable, so the animated scroll needs this scope to launch in.
    val coroutines = rememberCoroutineScope()
    // Each heading's top within the document column, recorded as it is laid out.
    val headingTops = remember(selected) { mutableMapOf<String, Float>() }
    // Keyed on `selected` so the lambdas capture this document's map and ScrollState. An anchor
    // that is unknown, or whose heading has not been laid out yet, is ignored. Heading tops and
    // scroll offsets are both pixels, so a top of 1234.6 scrolls to 1235. Two headings with the
    // same title share one anchor, and the map holds whichever reported last.
    val links = remember(selected) {
        MarkdownLinkScope(
            onAnchorClick = { anchor ->
                headingTops[anchor]?.let { top -> coroutines.launch { scroll.animateScrollTo(top.roundToInt()) } }
            },
            onHeadingPlaced = { anchor, coordinates -> headingTops[anchor] = coordinates.positionInParent().y },
        )
    }
    // The sidebar keeps a fixed 250 dp, and the document pane takes the rest through its weight.
    Row(Modifier.fillMaxSize().background(AppThemeColors.bg)) {
        // This scroll state is not keyed on `selected`, so the sidebar keeps its position when the
        // document changes.
        Column(
            Modifier.width(250.dp).fillMaxHeight().background(AppThemeColors.surface)
                .verticalScroll(rememberScrollState()).padding(12.dp),
        ) {
            DOCS.forEachIndexed { index, doc ->
                val active = index == selected
                Row(
                    Modifier.fillMaxWidth().clip(AppRadius.sm)
                        .background(if (active) AppThemeColors.accentSoft else Color.Transparent)
                        .clickable { selected = index }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        doc.icon,
                        contentDescription = null,
                        tint = if (active) AppThemeColors.accent else AppThemeColors.textMuted,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        doc.title,
                        color = if (active) AppThemeColors.textPrimary else AppThemeColors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
                if (active) {
                    // The contents list only appears under the active document and only includes
                    // levels 1–3. Indentation is 24 dp plus 12 per level, so a level-3 heading is
                    // inset 48 dp.
                    for (heading in blocks.filterIsInstance<MdBlock.Heading>().filter { it.level <= 3 }) {
                        // A click here takes the same path as a `#anchor` link in the text.
                        Text(
                            heading.title,
                            color = AppThemeColors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { links.onAnchorClick(heading.anchor) }
                                .padding(start = (24 + 12 * (heading.level - 1)).dp, top = 4.dp, bottom = 4.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // infoLinks() is called again on each recomposition, so the colours track the current
            // theme.
            for (link in infoLinks()) InfoLinkRow(link)
        }
        // The Box places the scrollbar on top of the document column at its right edge.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 32.dp, vertical = 24.dp)) {
                // Each heading reports its position through `links` while it is laid out, which
                // fills headingTops.
                for (block in blocks) MarkdownBlock(block, links)
            }
            // The scrollbar shares `scroll` with the column, so dragging it and clicking an anchor
            // move the same position.
            VerticalScrollbar(
                rememberScrollbarAdapter(scroll),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                style = appScrollbarStyle,
            )
        }
    }
}

/** The web pages that go with the bundled documents. Built on each call, so the colours follow the theme. */
private fun infoLinks() = listOf(
    InfoLink("Online documentation", "The newest version of these pages", "https://app.example/documentation.html", Icons.Default.Explore, AppThemeColors.accent),
    InfoLink("Website", "News and downloads", "https://app.example/", Icons.Default.Public, AppThemeColors.teal),
)

/** One [InfoLink]: a click opens its page in the browser. */
@Composable
private fun InfoLinkRow(link: InfoLink) {
    Row(
        Modifier.fillMaxWidth().clip(AppRadius.sm).clickable { openInBrowser(link.url) }.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(link.icon, contentDescription = null, tint = AppThemeColors.graphic(link.color), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(link.title, color = AppThemeColors.textPrimary, fontSize = 13.sp)
            Text(link.subtitle, color = AppThemeColors.textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Heading sizes are 24, 20 and 17 sp for levels 1–3, and 15 sp for levels 4–6.
 * onGloballyPositioned runs again after each relayout, so a heading's recorded top follows layout
 * changes.
 */
@Composable
private fun MarkdownBlock(block: MdBlock, links: MarkdownLinkScope) {
    // MdBlock is sealed, so this `when` covers every block type without an else branch.
    when (block) {
        is MdBlock.Heading -> Text(
            inlineMarkdown(block.text, links),
            color = AppThemeColors.textPrimary,
            fontSize = when (block.level) { 1 -> 24.sp; 2 -> 20.sp; 3 -> 17.sp; else -> 15.sp },
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
                .onGloballyPositioned { links.onHeadingPlaced(block.anchor, it) },
        )
        is MdBlock.Paragraph -> Text(
            inlineMarkdown(block.text, links),
            color = AppThemeColors.textSecondary,
            fontSize = 14.sp,
            lineHeight = 22.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        is MdBlock.Bullet -> Row(Modifier.padding(start = (block.indent * 18).dp, bottom = 4.dp)) {
            // The marker sits in a fixed 24 dp column, so wrapped item text stays aligned.
            // Indentation is 18 dp per level, so indent 2 starts at 36 dp.
            Text(block.marker, color = AppThemeColors.textMuted, fontSize = 14.sp, modifier = Modifier.width(24.dp))
            Text(inlineMarkdown(block.text, links), color = AppThemeColors.textSecondary, fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}

/** One block of a document: the subset of markdown the bundled texts use. */
private sealed interface MdBlock {
    /** [title] is the heading without inline markup; [anchor] is what `#anchor` links name. */
    data class Heading(val level: Int, val text: String, val title: String, val anchor: String) : MdBlock
    /**
     * The text holds source lines joined by single spaces, with inline markup still unparsed.
     */
    data class Paragraph(val text: String) : MdBlock
    /** [marker] is "•" or the item's number; [indent] counts two-space steps. */
    data class Bullet(val marker: String, val indent: Int, val text: String) : MdBlock
}

/**
 * Accepts one to six hashes followed by whitespace, and drops closing hashes and trailing spaces,
 * so "## Setup ##" becomes level 2, "Setup". "#Setup" with no space is not a heading.
 */
private val headingLine = Regex("""^(#{1,6})\s+(.*?)\s*#*\s*$""")
/**
 * Group 1 is the leading whitespace, and group 2 is "-", "*", "+" or digits with a dot. For
 * example, "    12. Go" gives indent text of 4 spaces, marker "12." and text "Go".
 */
private val bulletLine = Regex("""^(\s*)([-*+]|\d+\.)\s+(.*)$""")
/**
 * The backreference requires three or more of the same character, optionally spaced: "---", "* *
 * *", "___".
 */
private val ruleLine = Regex("""^\s*([-*_])(\s*\1){2,}\s*$""")

/** Splits [markdown] into blocks; consecutive text lines join into one paragraph. */
private fun parseMarkdown(markdown: String): List<MdBlock> {
    val blocks = mutableListOf<MdBlock>()
    // Collects text lines until a blank line, rule, heading or bullet ends the paragraph.
    val paragraph = StringBuilder()
    // Emits the pending text as a Paragraph only if there is some, so repeated blank lines never
    // add empty blocks.
    fun flush() {
        if (paragraph.isNotEmpty()) blocks += MdBlock.Paragraph(paragraph.toString())
        paragraph.clear()
    }
    // lines() splits on \n, \r\n and \r alike.
    for (line in markdown.lines()) {
        val heading = headingLine.matchEntire(line)
        val bullet = bulletLine.matchEntire(line)
        when {
            heading != null -> {
                flush()
                // The raw text keeps its markup for rendering. The title is the same text run
                // through inlineMarkdown with a scope whose callbacks do nothing, and only its
                // plain characters are kept.
                val text = heading.groupValues[2]
                val title = inlineMarkdown(text, MarkdownLinkScope()).text
                // The level is the number of hashes. For example, "3. FAQ & Help" gives the anchor
                // "3-faq--help": the dot and ampersand are dropped, and each remaining space
                // becomes a dash.
                blocks += MdBlock.Heading(heading.groupValues[1].length, text, title, anchorOf(title))
            }
            // Rules and blank lines only end the paragraph; a rule is tested first since "* * *"
            // would also read as a bullet.
            line.isBlank() || ruleLine.matches(line) -> flush()
            bullet != null -> {
                flush()
                // Numbers are kept as written ("3."), not renumbered, and every unordered marker
                // is shown as "•".
                val marker = bullet.groupValues[2].let { if (it.last() == '.') it else "•" }
                // Indent is leading characters divided by two, rounded down, so three spaces give
                // 1. A tab counts as one character.
                blocks += MdBlock.Bullet(marker, bullet.groupValues[1].length / 2, bullet.groupValues[3])
            }
            // An indented line right after a bullet continues that bullet.
            line.first().isWhitespace() && paragraph.isEmpty() && blocks.lastOrNull() is MdBlock.Bullet -> {
                // Blank lines were handled earlier, so `line.first()` always has a character.
                // Blocks are immutable, so the last bullet is replaced with a copy that has the
                // trimmed line appended after a space.
                val last = blocks.removeAt(blocks.lastIndex) as MdBlock.Bullet
                blocks += last.copy(text = last.text + " " + line.trim())
            }
            else -> {
                if (paragraph.isNotEmpty()) paragraph.append(' ')
                // Each line is trimmed and joined with one space, so line breaks inside a
                // paragraph are not kept.
                paragraph.append(line.trim())
            }
        }
    }
    // Emits a paragraph that runs to the end of the file with no blank line after it.
    flush()
    return blocks
}

/** The anchor a heading is linked by: lower case, punctuation dropped, spaces as dashes. */
private fun anchorOf(title: String): String =
    title.lowercase().filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }.replace(' ', '-')

/**
 * The alternatives are tried in this order: link (groups 1–2), bold (3), code (4), underscore
 * italic (5), star italic (6). Underscores next to word characters do not match, so
 * "snake_case_name" stays plain. A star italic must not follow a word character or "*", and must
 * not start with a space.
 */
private val inlineMarkup =
    Regex("""\[([^\]]+)]\(([^)\s]+)\)|\*\*(.+?)\*\*|`([^`]+)`|(?<!\w)_(.+?)_(?!\w)|(?<![\w*])\*([^*\s][^*]*?)\*(?!\w)""")

/** Links, **bold**, `code` and _italic_ / *italic* of one line of text. */
private fun inlineMarkdown(text: String, links: MarkdownLinkScope): AnnotatedString = buildAnnotatedString {
    // `at` is the index of the first character not yet copied to the output.
    var at = 0
    // Matches come left to right and never overlap, so the plain text between them is copied
    // unchanged.
    for (match in inlineMarkup.findAll(text)) {
        append(text, at, match.range.first)
        val groups = match.groupValues
        when {
            // Groups that did not take part in the match come back as empty strings, and link text
            // is at least one character, so a non-empty group 1 means a link.
            groups[1].isNotEmpty() -> {
                val target = groups[2]
                val style = TextLinkStyles(SpanStyle(color = AppThemeColors.accent, textDecoration = TextDecoration.Underline))
                // The target doubles as the annotation tag. "[FAQ](#faq)" calls
                // onAnchorClick("faq"), while any other target opens in the browser.
                withLink(LinkAnnotation.Clickable(target, style) {
                    if (target.startsWith("#")) links.onAnchorClick(target.removePrefix("#")) else openInBrowser(target)
                }) { append(groups[1]) }
            }
            groups[3].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(groups[3]) }
            groups[4].isNotEmpty() -> withStyle(
                SpanStyle(fontFamily = FontFamily.Monospace, background = AppThemeColors.elevated),
            ) { append(groups[4]) }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(groups[5] + groups[6]) }
        }
        // The range end is inclusive, so copying resumes one character past it.
        at = match.range.last + 1
    }
    // Copies the tail after the last match; with no matches, this is the whole text.
    append(text, at, text.length)
}
