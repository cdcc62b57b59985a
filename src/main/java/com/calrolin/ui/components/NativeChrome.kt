package com.calrolin.ui.components

/**
 * Whether the system's own title bar and borders are expected rather than the app's.
 *
 * Callers open their windows undecorated when this is false and then draw the app's title
 * bar, window controls and resize edges themselves. It is true in a Wayland session, where
 * the desktop expects to decorate and place windows itself.
 */
fun nativeChromeExpected(): Boolean =
    System.getenv("XDG_SESSION_TYPE").equals("wayland", ignoreCase = true)
