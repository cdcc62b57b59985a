package com.calrolin.ui.components

// ---------- Wire panel ----------

/**
 * One header row on the wire: its name, its value, and whether it was injected.
 */
data class WireHeader(val name: String, val value: String, val injected: Boolean = false)
