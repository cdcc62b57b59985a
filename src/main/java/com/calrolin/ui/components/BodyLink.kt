package com.calrolin.ui.components

/**
 * A link destination together with its range in the rendered text.
 */
data class BodyLink(
    val start: Int,
    val end: Int,
    val url: String,
)
