package com.calrolin.ui

import com.calrolin.ui.components.MAX_HIGHLIGHT_CHARS

/** Supplies the limit value, [MAX_HIGHLIGHT_CHARS]. */
val ResponseLimit: () -> Int = { MAX_HIGHLIGHT_CHARS }
