package com.calrolin.engine

/**
 * File extension + text-encoding classification for a response content type.
 * Unknown types fall back to a text extension.
 */
data class ContentKind(val extension: String, val isText: Boolean)
