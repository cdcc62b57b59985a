package com.calrolin.model

/**
 * Whitespace-only ids vanish; duplicates are compared after trimming and keep their first
 * position.
 */
fun List<String>.normalizedIds(): List<String> = map { it.trim() }
    .filter { it.isNotEmpty() }
    .distinct()

// Ids present in changes are replaced by their mapped value; a null mapping drops the id.
fun List<String>.retargeted(changes: Map<String, String>): List<String> = mapNotNull { id ->
    if (changes.containsKey(id)) changes[id] else id
}.distinct()
