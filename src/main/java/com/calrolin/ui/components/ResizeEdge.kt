/*
 * Lists each window border and corner with the sides it moves and the AWT cursor constant shown
 * over it.
 */
package com.calrolin.ui.components

import java.awt.Cursor

/** One resize zone per border or corner, with the AWT cursor it shows. */
enum class ResizeEdge(
    val left: Boolean, val right: Boolean, val top: Boolean, val bottom: Boolean,
    val cursor: Int
) {
    LEFT(true, false, false, false, Cursor.W_RESIZE_CURSOR),
    RIGHT(false, true, false, false, Cursor.E_RESIZE_CURSOR),
    TOP(false, false, true, false, Cursor.N_RESIZE_CURSOR),
    BOTTOM(false, false, false, true, Cursor.S_RESIZE_CURSOR),
    /**
     * Corners set one horizontal and one vertical flag; no constant sets both left and right, or
     * both top and bottom.
     */
    TOP_LEFT(true, false, true, false, Cursor.NW_RESIZE_CURSOR),
    TOP_RIGHT(false, true, true, false, Cursor.NE_RESIZE_CURSOR),
    BOTTOM_LEFT(true, false, false, true, Cursor.SW_RESIZE_CURSOR),
    BOTTOM_RIGHT(false, true, false, true, Cursor.SE_RESIZE_CURSOR);
}
