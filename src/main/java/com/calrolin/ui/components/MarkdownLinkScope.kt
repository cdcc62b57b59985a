package com.calrolin.ui.components

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Scope passed to custom markdown components so they can handle in-page
 * navigation and track where headings are laid out.
 *
 * [onAnchorClick] receives the anchor of an in-page link. [onHeadingPlaced]
 * receives a heading's anchor together with its [LayoutCoordinates] once it
 * has been laid out.
 */
class MarkdownLinkScope internal constructor(
    val onAnchorClick: (anchor: String) -> Unit = {},
    val onHeadingPlaced: (anchor: String, coordinates: LayoutCoordinates) -> Unit = { _, _ -> }
)
