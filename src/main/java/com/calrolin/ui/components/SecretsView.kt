/*
 * Holds secret values and a hide flag: render masks text through the store only when hiding is on
 * and a store exists, and occursIn reports whether any non-empty secret value appears in the given
 * texts.
 */
package com.calrolin.ui.components

import com.calrolin.engine.SecretsStore

data class SecretsView(
    val store: SecretsStore?,
    val secrets: Map<String, String>,
    val hide: Boolean,
    val onToggle: (Boolean) -> Unit,
) {
    val available: Boolean get() = secrets.isNotEmpty()
    fun render(text: String): String = if (hide && store != null) store.mask(text) else text
    fun occursIn(texts: Sequence<String?>): Boolean {
        val values = secrets.values.filter { it.isNotEmpty() }
        return values.isNotEmpty() && texts.any { t -> t != null && values.any { t.contains(it) } }
    }
}
