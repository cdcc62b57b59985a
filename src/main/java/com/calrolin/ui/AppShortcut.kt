package com.calrolin.ui

/** Keyboard shortcut actions. */
enum class AppShortcut { Send, Save, FindInBody, CloseTab }
