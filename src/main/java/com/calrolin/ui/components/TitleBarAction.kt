package com.calrolin.ui.components

/**
 * Actions offered by the title-bar menu.
 */
enum class TitleBarAction { THEME, SUPPORT, EXPORT, INFO }
