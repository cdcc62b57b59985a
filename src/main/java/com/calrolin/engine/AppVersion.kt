package com.calrolin.engine

/**
 * A `MAJOR.MINOR.PATCH` application version with numeric ordering — [compareTo] puts
 * `0.10.0` after `0.9.0`, which a plain string comparison gets wrong. A leading `v` from
 * git tags (`v0.9.1`) is tolerated by [parse]; pre-release and build suffixes are not.
 */
data class AppVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<AppVersion> {

    override fun compareTo(other: AppVersion): Int =
        compareValuesBy(this, other, AppVersion::major, AppVersion::minor, AppVersion::patch)

    override fun toString(): String = "$major.$minor.$patch"

    companion object {

        private val PATTERN = Regex("""v?(\d+)\.(\d+)\.(\d+)""")

        /** Parses `1.2.3` or `v1.2.3`; anything else (`nightly`, `2.0`, `dev`) is null. */
        fun parse(text: String): AppVersion? {
            // matchEntire rejects any extra text such as `1.2.3-beta`, while trim() lets
            // surrounding whitespace through.
            val match = PATTERN.matchEntire(text.trim()) ?: return null
            val (major, minor, patch) = match.destructured
            // A component too large for Int makes toInt() throw, so `99999999999.0.0` parses to
            // null rather than failing.
            return runCatching { AppVersion(major.toInt(), minor.toInt(), patch.toInt()) }.getOrNull()
        }
    }
}
