package com.calrolin.ui.components

/**
 * one copy option: the menu [label] plus the lazily built [text] it copies
 */
private class CopyOption(val label: String, val text: () -> String)
