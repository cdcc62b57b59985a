package com.calrolin.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.calrolin.engine.ScriptLine
import com.calrolin.ui.AppThemeColors
import java.io.StringReader
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/** Semantic JSON token color, evaluated against the active theme palette. */
fun jsonTokenColor(kind: JsonTokenKind): Color = when (kind) {
    JsonTokenKind.Key -> AppThemeColors.jsonKey
    JsonTokenKind.StringValue -> AppThemeColors.jsonString
    JsonTokenKind.Number -> AppThemeColors.jsonNumber
    JsonTokenKind.Bool -> AppThemeColors.jsonBoolean
    JsonTokenKind.Null -> AppThemeColors.jsonNull
    JsonTokenKind.Punct -> AppThemeColors.jsonPunct
}

/**
 * Pre-built (color-only) span styles per theme, keyed by whether the dark palette is active, so the
 * highlighters reuse one style per token kind and rebuild only when the palette changes.
 */
private val tokenStylesByTheme = ConcurrentHashMap<Boolean, Map<JsonTokenKind, SpanStyle>>()

private fun tokenStyle(kind: JsonTokenKind): SpanStyle {
    // The style map is built once per palette, keyed by isDark, and reused until the theme flips.
    val themed = tokenStylesByTheme.computeIfAbsent(AppThemeColors.isDark) {
        JsonTokenKind.entries.associateWith { SpanStyle(color = jsonTokenColor(it)) }
    }
    // The map holds every JsonTokenKind entry, so getValue never misses.
    return themed.getValue(kind)
}

/**
 * This is a getter, so each use builds a style from the current palette rather than caching one.
 */
private val boldKeyStyle: SpanStyle
    get() = SpanStyle(color = jsonTokenColor(JsonTokenKind.Key), fontWeight = FontWeight.Medium)

private const val JSON_INDENT = "    "

/**
 * Indents for depths 0 to 32 are built once. Deeper nesting falls back to repeat().
 */
private val jsonIndents = Array(33) { JSON_INDENT.repeat(it) }

private fun jsonIndent(depth: Int): String =
    if (depth < jsonIndents.size) jsonIndents[depth] else JSON_INDENT.repeat(depth)

/**
 * Hard cap on a body we will re-format + syntax-highlight. JSON/XML *beautification* is O(n) on the
 * size of the raw text, so past this cap bodies render verbatim.
 */
const val MAX_HIGHLIGHT_CHARS = 4_000_000

/** Overridable source for [formatBodyCharsMax]; defaults to [MAX_HIGHLIGHT_CHARS]. */
@Volatile
@Suppress("ktlint:standard:backing-property-naming") // production seam consumed by formatBodyCharsMax
internal var formatBodyCharsMaxSource: () -> Int = { MAX_HIGHLIGHT_CHARS }

/** The active beautify cap, read from [formatBodyCharsMaxSource]. */
internal val formatBodyCharsMax: Int get() = formatBodyCharsMaxSource()

/**
 * Format (JSON/XML "Pretty") + JSON-highlight. Composable-free — the raw input is returned verbatim
 * if it fails to parse or is over the char cap.
 */
fun highlightBodyPretty(raw: String, maxChars: Int = formatBodyCharsMax): HighlightedBody {
    val base = AnnotatedString(raw)
    val text = HighlightedBody(base, AppThemeColors.textPrimary)
    // The cap is checked before any parsing, so oversized bodies never reach either parser.
    if (raw.length > maxChars) return text // beautifying + highlighting is O(n) — verbatim past the cap
    return when {
        looksLikeJson(raw) -> highlightJsonPretty(raw)?.let {
            HighlightedBody(it, AppThemeColors.jsonPunct)
        } ?: text
        looksLikeXml(raw) -> highlightXmlPretty(raw)?.let {
            HighlightedBody(it, AppThemeColors.jsonPunct)
        } ?: text
        else -> text
    }
}

internal val prettyJson = Json { prettyPrint = true; ignoreUnknownKeys = true }

private fun highlightJsonPretty(raw: String): AnnotatedString? = try {
    buildAnnotatedString { appendJsonElement(prettyJson.parseToJsonElement(raw), 0) }
} catch (e: Exception) {
    null // invalid JSON → display verbatim
}

private fun AnnotatedString.Builder.appendJsonElement(element: JsonElement, depth: Int) {
    when (element) {
        is JsonObject -> appendContainer(element.entries, depth, '{', '}') { entry ->
            withStyle(boldKeyStyle) { appendJsonQuoted(entry.key) }
            append(": ")
            appendJsonElement(entry.value, depth + 1)
        }
        is JsonArray -> appendContainer(element, depth, '[', ']') { appendJsonElement(it, depth + 1) }
        is JsonNull -> withStyle(tokenStyle(JsonTokenKind.Null)) { append("null") }
        is JsonPrimitive ->
            if (element.isString) withStyle(tokenStyle(JsonTokenKind.StringValue)) { appendJsonQuoted(element.content) }
            else withStyle(tokenStyle(if (element.content == "true" || element.content == "false") JsonTokenKind.Bool else JsonTokenKind.Number)) {
                append(element.content)
            }
    }
}

private fun <T> AnnotatedString.Builder.appendContainer(
    items: Collection<T>,
    depth: Int,
    open: Char,
    close: Char,
    appendItem: AnnotatedString.Builder.(T) -> Unit,
) {
    // An empty container prints as {} or [] on one line with no newline or indent.
    if (items.isEmpty()) { append(open); append(close); return }
    val childIndent = jsonIndent(depth + 1)
    append(open); append('\n')
    // Items are counted down so every item but the last gets a comma. With 3 items, commas follow
    // the first two.
    var remaining = items.size
    items.forEach { item ->
        append(childIndent)
        appendItem(item)
        if (--remaining > 0) append(',')
        append('\n')
    }
    append(jsonIndent(depth)); append(close)
}

private val jsonEscapes = arrayOfNulls<String>(128).also {
    for (c in 0..0x1F) it[c] = "\\u%04x".format(c)
    it['"'.code] = "\\\""; it['\\'.code] = "\\\\"
    it['\b'.code] = "\\b"; it['\u000C'.code] = "\\f"
    it['\n'.code] = "\\n"; it['\r'.code] = "\\r"; it['\t'.code] = "\\t"
}

private fun AnnotatedString.Builder.appendJsonQuoted(value: String) {
    append('"')
    var plain = 0
    value.forEachIndexed { i, ch ->
        val escape = if (ch.code < 128) jsonEscapes[ch.code] else null
        if (escape != null) {
            // Unescaped runs are appended in one slice. For a"b, "a" is copied, then \" is added,
            // and plain moves past the quote.
            if (i > plain) append(value, plain, i)
            append(escape)
            plain = i + 1
        }
    }
    if (plain < value.length) append(value, plain, value.length)
    append('"')
}

private const val JSON_PUNCT = "{}[]:,"

internal fun looksLikeJson(text: String): Boolean {
    val t = text.trimStart()
    // Only an object or array opening counts. A bare scalar such as 42 is never treated as JSON.
    return t.startsWith("{") || t.startsWith("[")
}

internal fun looksLikeXml(text: String): Boolean = text.trimStart().startsWith("<")

/**
 * Shared DocumentBuilderFactory used by XML pretty-printing. XXE hardening per CERT IDS17-J:
 * disallow doctype declaration (catches the classic XXE attack) and disable external entity
 * resolution. The setFeature calls are wrapped in runCatching because some parsers reject
 * unsupported features.
 */
private val xmlDocumentBuilderFactory: DocumentBuilderFactory =
    DocumentBuilderFactory.newInstance().apply {
        isExpandEntityReferences = false
        isNamespaceAware = false
        isXIncludeAware = false
        // Each feature is tried on its own, so a parser rejecting one still gets the rest applied.
        runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
    }

/**
 * Structurally pretty-prints XML with 4-space indentation (like JSON) and sets each line's tags
 * apart from text content. Returns null if parsing fails — the caller falls back to raw text.
 */
private fun highlightXmlPretty(raw: String): AnnotatedString? {
    return try {
        val doc = xmlDocumentBuilderFactory.newDocumentBuilder().parse(InputSource(StringReader(raw)))
        // normalize merges adjacent text nodes, so an element holding only text has one text child
        // and takes the inline branch.
        doc.documentElement.normalize()
        val formatted = buildAnnotatedString { appendXmlNode(doc.documentElement, 0) }
        formatted.dropTrailingNewline()
    } catch (e: Exception) {
        null
    }
}

// Drop the trailing newline appendXmlNode leaves on the root (no extra blank line at the end).
private fun AnnotatedString.dropTrailingNewline(): AnnotatedString =
    if (text.endsWith("\n")) subSequence(0, text.length - 1) else this

private fun AnnotatedString.Builder.appendXmlTag(name: String) {
    withStyle(boldKeyStyle) { append(name) }
}

private fun AnnotatedString.Builder.appendXmlAttributes(element: Element) {
    val attrs = element.attributes
    for (i in 0 until attrs.length) {
        val attr = attrs.item(i)
        append(" ")
        appendXmlTag(attr.nodeName)
        append("=\"")
        withStyle(tokenStyle(JsonTokenKind.StringValue)) { append(attr.nodeValue.xmlEscaped(quote = true)) }
        append("\"")
    }
}

private fun AnnotatedString.Builder.appendXmlNode(node: Node, depth: Int) {
    val indent = XML_INDENT.repeat(depth)
    when (node.nodeType) {
        Node.ELEMENT_NODE -> {
            val el = node as Element
            val children = (0 until el.childNodes.length)
                .map { el.childNodes.item(it) }
                .filterNot { it.nodeType == Node.TEXT_NODE && it.nodeValue.isBlank() }
            append(indent)
            append("<"); appendXmlTag(el.tagName); appendXmlAttributes(el)
            when {
                children.isEmpty() -> append(" />\n")
                // An element whose sole child is text prints on one line, e.g. <a>x</a>, with the
                // text trimmed.
                children.size == 1 && children[0].nodeType == Node.TEXT_NODE -> {
                    append(">")
                    withStyle(tokenStyle(JsonTokenKind.StringValue)) { append(children[0].nodeValue.trim().xmlEscaped()) }
                    append("</"); appendXmlTag(el.tagName); append(">\n")
                }
                else -> {
                    append(">\n")
                    children.forEach { appendXmlNode(it, depth + 1) }
                    append(indent); append("</"); appendXmlTag(el.tagName); append(">\n")
                }
            }
        }
        Node.COMMENT_NODE -> { append(indent); withStyle(tokenStyle(JsonTokenKind.Null)) { append("<!--" + node.nodeValue + "-->") }; append("\n") }
        Node.CDATA_SECTION_NODE -> { append(indent); withStyle(tokenStyle(JsonTokenKind.StringValue)) { append("<![CDATA[" + node.nodeValue + "]]>") }; append("\n") }
        Node.TEXT_NODE -> {
            val text = node.nodeValue.trim()
            if (text.isNotEmpty()) {
                append(indent)
                withStyle(tokenStyle(JsonTokenKind.StringValue)) { append(text.xmlEscaped()) }
                append("\n")
            }
        }
        // Ignore attribute/PI/etc.
    }
}

private const val XML_INDENT = "    "

/** The parser decoded text and attribute values; escaped again they print as the body has them. */
private fun String.xmlEscaped(quote: Boolean = false): String =
    replace("&", "&amp;").replace("<", "&lt;").let { if (quote) it.replace("\"", "&quot;") else it }

/** Inline JSON highlighting. */
fun highlightJsonInline(text: String): AnnotatedString = buildAnnotatedString {
    // The text is appended once and only styles are layered on, so the result always has exactly
    // the input's characters.
    append(text)
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            c == '"' -> {
                var j = i + 1
                // A backslash skips the next char so \" does not close the string. An unterminated
                // string runs to the end of the text.
                while (j < text.length && text[j] != '"') { if (text[j] == '\\') j++; j++ }
                // j can pass the end by one when the text ends in a backslash, so the span end is
                // clamped to the length.
                val end = minOf(j + 1, text.length)
                var k = end
                // A string is a key only if the next non-whitespace char is ':'. For "a" : 1, "a"
                // is a key and "b", is a value.
                while (k < text.length && text[k].isWhitespace()) k++
                val kind = if (k < text.length && text[k] == ':') JsonTokenKind.Key else JsonTokenKind.StringValue
                addStyle(tokenStyle(kind), i, end); i = end
            }
            c in JSON_PUNCT -> {
                var j = i + 1; var end = j
                // Adjacent punctuation and whitespace form one run, but the span ends at the last
                // punctuation char. For ", {" the whole run is styled, while trailing spaces are
                // left for the next pass.
                while (j < text.length && (text[j] in JSON_PUNCT || text[j].isWhitespace())) {
                    j++
                    if (text[j - 1] in JSON_PUNCT) end = j
                }
                addStyle(tokenStyle(JsonTokenKind.Punct), i, end); i = end
            }
            c.isDigit() || (c == '-' && i + 1 < text.length && text[i + 1].isDigit()) -> {
                var j = i + 1
                while (j < text.length && (text[j].isDigit() || text[j] in ".eE+-")) j++
                addStyle(tokenStyle(JsonTokenKind.Number), i, j); i = j
            }
            // The literal is matched as a prefix with no word-boundary check.
            text.startsWith("true", i) -> { addStyle(tokenStyle(JsonTokenKind.Bool), i, i + 4); i += 4 }
            text.startsWith("false", i) -> { addStyle(tokenStyle(JsonTokenKind.Bool), i, i + 5); i += 5 }
            text.startsWith("null", i) -> { addStyle(tokenStyle(JsonTokenKind.Null), i, i + 4); i += 4 }
            else -> i++
        }
    }
}

/** Inline XML highlighting. */
fun highlightXmlInline(text: String): AnnotatedString {
    return buildAnnotatedString {
        append(text)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Comment and CDATA checks must come before the plain '<' case. Either one runs to
                // the text end if unterminated.
                text.startsWith("<!--", i) -> {
                    val end = text.indexOf("-->", i).let { if (it == -1) text.length else it + 3 }
                    addStyle(tokenStyle(JsonTokenKind.Null), i, end)
                    i = end
                }
                text.startsWith("<![CDATA[", i) -> {
                    val end = text.indexOf("]]>", i).let { if (it == -1) text.length else it + 3 }
                    addStyle(tokenStyle(JsonTokenKind.StringValue), i, end)
                    i = end
                }
                c == '<' -> {
                    val tagStart = i
                    // The opener is one punctuation span: "<", or two chars for "</", "<?" or
                    // "<!".
                    val tagEnd = if (i + 1 < text.length && text[i + 1] in "/?!") i + 2 else i + 1
                    addStyle(tokenStyle(JsonTokenKind.Punct), tagStart, tagEnd)
                    i = tagEnd
                    val nameStart = i
                    while (i < text.length && !text[i].isWhitespace() && text[i] !in "/>?") i++
                    if (i > nameStart) addStyle(boldKeyStyle, nameStart, i)
                }
                (c == '"' || c == '\'') -> {
                    val quoteChar = c
                    var j = i + 1
                    // Quotes have no escape handling. An unclosed quote styles through to the end.
                    while (j < text.length && text[j] != quoteChar) j++
                    val end = minOf(j + 1, text.length)
                    addStyle(tokenStyle(JsonTokenKind.StringValue), i, end)
                    i = end
                }
                // An '=' at index 0 is left unstyled.
                c == '=' && i > 0 -> {
                    addStyle(tokenStyle(JsonTokenKind.Punct), i, i + 1)
                    i++
                }
                // These two-char closers are checked before the single '>' case so the slash or
                // question mark is included in the span.
                text.startsWith("/>", i) || text.startsWith("?>", i) -> {
                    addStyle(tokenStyle(JsonTokenKind.Punct), i, i + 2)
                    i += 2
                }
                c == '>' -> {
                    addStyle(tokenStyle(JsonTokenKind.Punct), i, i + 1)
                    i++
                }
                else -> i++
            }
        }
    }
}

/**
 * GraphQL keywords that read as structural markers and get the key color. Includes the SDL and
 * directive words (`schema`, `type`, `input`, `directive`, …) so a schema body highlights like the
 * query forms.
 */
private val graphqlKeywords = setOf(
    "query", "mutation", "subscription", "fragment", "on",
    "schema", "type", "input", "enum", "interface", "union", "scalar",
    "directive", "extend", "implements",
)

/** Punctuation that is not part of the preceding name. */
private const val GRAPHQL_PUNCT = "{}()[]:!=@|&,"

private fun Char.isGraphqlNameChar(): Boolean = isLetterOrDigit() || this == '_'

/**
 * GraphQL query/response/variables highlighting — line-comment aware (`#`), GraphQL
 * keywords, `$variables` as keys, `...` spreads and braces/`!`/`@`/`:` as punctuation, and
 * block/regular strings as string values. Pure colour over the exact source text (no reordering),
 * same model as [highlightJsonInline].
 */
fun highlightGraphqlInline(text: String): AnnotatedString = buildAnnotatedString {
    append(text)
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            // Full-line / trailing comment — GraphQL has no inline block comments.
            c == '#' -> {
                val nl = text.indexOf('\n', i)
                val end = if (nl == -1) text.length else nl
                addStyle(tokenStyle(JsonTokenKind.Null), i, end); i = end
            }
            // Block string """...""" — before the single-quote string case.
            text.startsWith("\"\"\"", i) -> {
                val close = text.indexOf("\"\"\"", i + 3)
                val end = if (close == -1) text.length else close + 3
                addStyle(tokenStyle(JsonTokenKind.StringValue), i, end); i = end
            }
            c == '"' -> {
                var j = i + 1
                // A regular string stops at a newline. The closing quote is included only if one
                // was found.
                while (j < text.length && text[j] != '"' && text[j] != '\n') { if (text[j] == '\\') j++; j++ }
                val end = if (j < text.length && text[j] == '"') j + 1 else minOf(j, text.length)
                addStyle(tokenStyle(JsonTokenKind.StringValue), i, end); i = end
            }
            // Variable definition/usage `$name` — color as a key.
            c == '$' -> {
                var j = i + 1
                while (j < text.length && text[j].isGraphqlNameChar()) j++
                addStyle(tokenStyle(JsonTokenKind.Key), i, j); i = j
            }
            // Whole names are read first, so a keyword inside a longer name such as typeName is
            // not styled.
            c.isLetter() || c == '_' -> {
                var j = i + 1
                while (j < text.length && text[j].isGraphqlNameChar()) j++
                val word = text.substring(i, j)
                when {
                    word in graphqlKeywords -> addStyle(boldKeyStyle, i, j)
                    word == "true" -> addStyle(tokenStyle(JsonTokenKind.Bool), i, j)
                    word == "false" -> addStyle(tokenStyle(JsonTokenKind.Bool), i, j)
                    word == "null" -> addStyle(tokenStyle(JsonTokenKind.Null), i, j)
                }
                i = j
            }
            c.isDigit() || (c == '-' && i + 1 < text.length && text[i + 1].isDigit()) -> {
                var j = i + 1
                while (j < text.length && (text[j].isDigit() || text[j] in ".eE+-")) j++
                addStyle(tokenStyle(JsonTokenKind.Number), i, j); i = j
            }
            // Spread `...` as one punctuation run.
            text.startsWith("...", i) -> { addStyle(tokenStyle(JsonTokenKind.Punct), i, i + 3); i += 3 }
            c in GRAPHQL_PUNCT -> { addStyle(tokenStyle(JsonTokenKind.Punct), i, i + 1); i++ }
            else -> i++
        }
    }
}

/** `scriptVar` JS functions that read as structural markers (same key color as methods/keywords). */
private val scriptFunctions = setOf(ScriptLine.SAVE_VARIABLE, ScriptLine.RUN_SCRIPT, ScriptLine.CLEAR_SCRIPT_VARIABLES.removeSuffix("()"))

/** Roots that read as "source" (the request-vs-response distinction). */
private val scriptSourceRoots = setOf("request", "response")

/** Punctuation worth a quiet structural color in a `scriptVar` expression. */
private const val SCRIPT_PUNCT = "(),."

/** The template channel's source color (`saveVariable` request/response roots), per theme. */
private val scriptSourceStyle: SpanStyle get() = SpanStyle(color = AppThemeColors.template)

/**
 * `scriptVar` JavaScript-expression highlighting. No JS grammar dep: engine calls are bold like
 * methods, `request`/`response` roots after `(` or `,` get the source color, and double-quoted
 * strings are styled as data. Line comments (`//`, `#`) are comment-styled. Pure colour over the
 * exact source, so highlight/no-highlight stays text-identical.
 */
fun highlightScriptInline(text: String): AnnotatedString = buildAnnotatedString {
    append(text)
    // Each line is styled on its own; a line starting with `//` or `#` is painted as a comment.
    var lineStart = 0
    // Using <= makes empty text, and the empty line after a trailing newline, still take one pass.
    // The loop ends when lineStart reaches length + 1.
    while (lineStart <= text.length) {
        val newline = text.indexOf('\n', lineStart)
        val lineEnd = if (newline == -1) text.length else newline
        styleScriptLine(text, lineStart, lineEnd)
        lineStart = lineEnd + 1
    }
}

private fun AnnotatedString.Builder.styleScriptLine(text: String, start: Int, end: Int) {
    var i = start
    // Leading whitespace is skipped so indented // or # lines still count as comments.
    while (i < end && text[i].isWhitespace()) i++
    when {
        text.startsWith("//", i) || (i < end && text[i] == '#') -> {
            addStyle(tokenStyle(JsonTokenKind.Null), i, end) // line comment
            return
        }
    }
    // Roots are only marked right after `(` / `,`, so remember when we may expect a root.
    var expectRoot = false
    while (i < end) {
        val c = text[i]
        when {
            c == '"' -> {
                var j = i + 1
                while (j < end && text[j] != '"') j++
                val close = if (j < end) j + 1 else end
                addStyle(tokenStyle(JsonTokenKind.StringValue), i, close)
                i = close
                expectRoot = false
            }
            c.isLetter() || c == '_' -> {
                var j = i + 1
                // Script words may contain '-', so such a name is compared as one word.
                while (j < end && (text[j].isLetterOrDigit() || text[j] == '_' || text[j] == '-')) j++
                val word = text.substring(i, j)
                when {
                    word in scriptFunctions -> addStyle(boldKeyStyle, i, j)
                    // Roots are colored only right after ( or ,. In saveVariable("x",
                    // response.body), response is marked, but a leading response.body is not.
                    expectRoot && word in scriptSourceRoots -> addStyle(scriptSourceStyle, i, j)
                }
                i = j
                expectRoot = false
            }
            c in SCRIPT_PUNCT -> {
                addStyle(tokenStyle(JsonTokenKind.Punct), i, i + 1)
                // Whitespace falls to the else branch and keeps expectRoot, so "( response" still
                // gets the source color. Any word or string clears it.
                expectRoot = c == '(' || c == ','
                i++
            }
            else -> i++
        }
    }
}
