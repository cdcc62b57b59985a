/*
 * Exposes the current instant as a script result under the name isoTimestamp(), read fresh on
 * every call.
 */
package com.calrolin.engine

import java.time.Instant

class IsoTimestampScript : Script {
    override val name = "isoTimestamp()"
    /**
     * Ignores params and returns the current instant as ISO-8601 in UTC, e.g. `2024-05-01T12:00:00.123Z`.
     */
    override fun execute(params: Map<String, String>): String {
        return Instant.now().toString()
    }
}
