/*
 * Returns a random integer with a chosen digit count, read from parameter "0" or "length"; length
 * 4 draws uniformly from 1000..9999.
 */
package com.calrolin.engine

import kotlin.random.Random

class RandomNumericScript : Script {
    override val name = "randomNumeric()"

    override fun execute(params: Map<String, String>): String {
        // Clamped to 1..18 so eighteen nines still fit in a Long; missing or non-numeric gives 6.
        val length = (params["0"] ?: params["length"])?.toIntOrNull()?.coerceIn(1, 18) ?: 6

        // Length 3 gives 100..999, so the result never has a leading zero.
        val min = ("1" + "0".repeat(length - 1)).toLong()
        val max = "9".repeat(length).toLong()
        return (min..max).random(Random.Default).toString()
    }
}
