package com.calrolin.engine

/**
 * `randomAlphabetic()` script — a `[A-Za-z]{length}` token. The length is
 * the first positional param (falls back to a "length" key too), clamped to
 * 1..64, default 8.
 */
class RandomAlphabeticScript : Script {
    override val name: String = "randomAlphabetic()"

    override fun execute(params: Map<String, String>): String {
        // The "0" key wins over "length". Non-numeric input falls back to 8, and out-of-range
        // input is clamped: 100 gives 64, 0 gives 1.
        val length = (params["0"] ?: params["length"])?.toIntOrNull()?.coerceIn(1, 64) ?: 8
        val alphabet = ('a'..'z') + ('A'..'Z')
        return (1..length).map { alphabet.random() }.joinToString("")
    }
}
