package com.calrolin.workspace

/**
 * Matches leading digits plus "-" or "_", e.g. "01-" in "01-notes".
 */
private val orderingPrefixPattern = Regex("""^\d+[-_]""")
