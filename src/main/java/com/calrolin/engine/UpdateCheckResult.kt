package com.calrolin.engine

/** Outcome of an update check. */
sealed interface UpdateCheckResult {
    /** Development build; no update check result applies. */
    data object DevBuild : UpdateCheckResult

    /** No newer version than [latest] is available. */
    data class UpToDate(val latest: AppVersion) : UpdateCheckResult

    /**
     * A newer version exists. [installer] may be null when no installer is available.
     */
    data class Available(val latest: AppVersion, val installer: UpdateInstaller?) : UpdateCheckResult

    /**
     * The check could not complete, and [message] describes why.
     */
    data class Failed(val message: String) : UpdateCheckResult
}
