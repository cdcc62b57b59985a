package com.calrolin.ui.components

/**
 * The three app-window controls.
 */
enum class WindowControl { MINIMIZE, MAXIMIZE, CLOSE }
