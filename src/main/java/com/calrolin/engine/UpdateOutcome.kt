package com.calrolin.engine

import java.io.File

/** The result of an update attempt. */
sealed interface UpdateOutcome {
    /** The version the update was for. */
    val version: AppVersion

    /** The installer for [version] was installed. */
    data class Installed(override val version: AppVersion) : UpdateOutcome

    /**
     * The update was not installed.
     *
     * [installer] is null when there is no installer file; [log] is always set.
     */
    data class NotInstalled(
        override val version: AppVersion,
        val installer: File?,
        val log: File,
    ) : UpdateOutcome
}
