/*
 * Abstracts laid-out text so callers can map between character offsets, line indices and
 * horizontal or vertical pixel positions.
 */
package com.calrolin.ui.components

/** View of laid-out text: lines, offsets and positions. */
internal interface TextGeometry {
    val length: Int
    val lineCount: Int
    fun lineForOffset(offset: Int): Int
    fun lineForVerticalPosition(y: Float): Int
    fun lineStart(line: Int): Int
    fun lineEnd(line: Int): Int
    fun lineTop(line: Int): Float
    fun lineBottom(line: Int): Float
    fun horizontalPosition(offset: Int): Float
}
