package com.calrolin.engine

import kotlin.random.Random

class RandomIntScript : Script {
    override val name = "randomNumeric()"

    override fun execute(params: Map<String, String>): String {
        val lengthStr = params["0"] ?: params["length"]
        // Clamped to 1..18 so eighteen nines still fit in a Long; missing or non-numeric gives 6.
        val length = lengthStr?.toIntOrNull()?.coerceIn(1, 18) ?: 6

        // Length 3 gives 100..999, so the result never has a leading zero.
        val min = "1" + "0".repeat(length - 1)
        val max = "9".repeat(length)
        val minL = min.toLong()
        val maxL = max.toLong()
        return (minL..maxL).random(Random.Default).toString()
    }
}
