package com.calrolin.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString

/** A highlighted body text together with its base colour. */
data class HighlightedBody(val text: AnnotatedString, val baseColor: Color)
