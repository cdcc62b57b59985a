package com.calrolin.ui.state

/** One rendered row of the tree: a node flattened against its depth, position, and visibility. */
data class JsonTreeRow(
    val node: JsonNode,
    val depth: Int,
    val index: Int,
    val siblingCount: Int,
    val inArray: Boolean,
    /** This row and every ancestor up to the root are enabled. */
    val sent: Boolean,
    /** This row is enabled and another enabled sibling shares its key. */
    val duplicateKey: Boolean,
)
