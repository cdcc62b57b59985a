/*
 * Keeps Script instances keyed by name, registers seven built-in scripts at construction and runs
 * scripts by name.
 */
package com.calrolin.engine

class ScriptRegistry {
    private val scripts = mutableMapOf<String, Script>()

    init {
        listOf(
            TimestampScript(),
            IsoTimestampScript(),
            UuidScript(),
            RandomNumericScript(),
            RandomAlphabeticScript(),
            SignRequestScript(),
            Base64EncodeScript(),
        ).forEach { register(it) }
    }

    fun register(script: Script) {
        // A script whose name is already registered replaces the earlier entry, so the last
        // registration wins.
        scripts[script.name] = script
    }

    fun execute(name: String, params: Map<String, String>): String? {
        // Yields null when no script has that name, instead of throwing.
        return scripts[name]?.execute(params)
    }
}
