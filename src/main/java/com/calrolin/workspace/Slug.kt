package com.calrolin.workspace

/**
 * Anything outside lowercase ASCII letters, digits, whitespace and hyphen is dropped. For example,
 * " Hello, World! " becomes "hello-world".
 */
private val nonSlugChars = Regex("[^a-z0-9\\s-]")
private val whitespaceRun = Regex("\\s+")

/** Lowercases [text] and collapses it to a filesystem/id-safe slug, or [fallback] when nothing remains. */
fun slugify(text: String, fallback: String): String =
    text.trim()
        .lowercase()
        .replace(nonSlugChars, "")
        .replace(whitespaceRun, "-")
        .trim('-')
        .ifEmpty { fallback }
