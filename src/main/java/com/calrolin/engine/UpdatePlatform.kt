package com.calrolin.engine

/** The platforms an update can be installed on, with the key each one is listed under. */
enum class UpdatePlatform(val key: String) {
    /**
     * Keys must match the platform keys in UpdateManifest.installers exactly.
     */
    LINUX("linux"),
    MACOS("macos"),
    WINDOWS("windows");

    companion object {
        /** Null when the OS name matches none of the supported platforms. */
        fun detect(
            osName: String = System.getProperty("os.name") ?: "",
        ): UpdatePlatform? {
            // Lowercased so matching ignores case: "Mac OS X" becomes "mac os x" and matches
            // "mac".
            val os = osName.lowercase()
            // "darwin" contains "win", so macOS has to be checked first.
            return when {
                os.contains("mac") || os.contains("darwin") -> MACOS
                os.contains("win") -> WINDOWS
                os.contains("linux") -> LINUX
                else -> null
            }
        }
    }
}
