package com.calrolin.ui.components

/**
 * Which edge of the title bar hosts the minimize/maximize/close controls.
 */
enum class WindowControlsSide { LEFT, RIGHT }
