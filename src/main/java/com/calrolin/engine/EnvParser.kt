package com.calrolin.engine

/**
 * Minimal .env parser.
 *
 * Supported syntax:
 *   KEY=value
 *   KEY="quoted value"
 *   KEY='single quoted'
 *   # comment lines are ignored
 *   export KEY=value    (optional, export prefix is stripped)
 *
 * Inline comments (" #...") after an unquoted value are stripped.
 */
object EnvParser {

    fun parse(text: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // CRLF is normalized first. A leftover trailing \r is then removed by trim.
        for (rawLine in text.replace("\r\n", "\n").split("\n")) {
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#")) continue

            // Strip optional leading `export `
            val stripped = line.removePrefix("export ").trimStart()
            val eq = stripped.indexOf('=')
            // Lines without '=' or starting with '=' are skipped.
            if (eq <= 0) continue

            val key = stripped.substring(0, eq).trim()
            // Keys containing other characters, e.g. "A-B", are dropped. isLetterOrDigit also
            // accepts non-ASCII letters.
            if (key.isEmpty() || !key.all { it.isLetterOrDigit() || it == '_' }) continue

            var value = stripped.substring(eq + 1).trim()
            value = stripQuotesOrComment(value)
            // A repeated key overwrites the earlier value.
            result[key] = value
        }
        return result
    }

    private fun stripQuotesOrComment(raw: String): String = when {
        // Quoted content is kept verbatim: KEY="a #b" gives a #b, while KEY=a #b gives a.
        raw.length >= 2 && raw.startsWith("\"") && raw.endsWith("\"") ->
            raw.substring(1, raw.length - 1)
        raw.length >= 2 && raw.startsWith("'") && raw.endsWith("'") ->
            raw.substring(1, raw.length - 1)
        else -> {
            // Unquoted: strip inline comments (# preceded by a space)
            val commentIdx = raw.indexOf(" #")
            if (commentIdx >= 0) raw.substring(0, commentIdx).trim() else raw
        }
    }
}
