/*
 * Returns the current time as decimal epoch milliseconds, ignoring all parameters.
 */
package com.calrolin.engine

import java.time.Instant

class TimestampScript : Script {
    override val name = "timestamp()"
    override fun execute(params: Map<String, String>): String {
        return Instant.now().toEpochMilli().toString()
    }
}
