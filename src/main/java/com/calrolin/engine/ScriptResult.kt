/*
 * Collects string key-value pairs, and later sets for the same key overwrite earlier ones.
 */
package com.calrolin.engine

class ScriptResult {
    private val _values = mutableMapOf<String, String>()
    /**
     * Each read returns a new copy, so callers cannot change the stored map.
     */
    val values: Map<String, String> get() = _values.toMap()

    fun set(key: String, value: String) {
        _values[key] = value
    }

    fun get(key: String): String? = _values[key]
}
