package com.calrolin.ui.components

import com.calrolin.engine.AppVersion
import com.calrolin.engine.UpdateCheckResult
import java.io.File

/**
 * The update-banner state. Kept separate from [UpdateCheckResult], which is
 * only the result of an update check.
 */
internal sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data object Checking : UpdateUiState
    data class UpToDate(val latest: AppVersion) : UpdateUiState
    /**
     * Keeps the whole check result rather than just the version; blocker may be null.
     */
    data class Available(val result: UpdateCheckResult.Available, val blocker: String?) : UpdateUiState

    /** `fraction` is null when the download progress is unknown. */
    data class Downloading(val latest: AppVersion, val fraction: Float?) : UpdateUiState
    data class ReadyToInstall(val latest: AppVersion, val file: File) : UpdateUiState
    /**
     * Holds only text, with no version attached.
     */
    data class Failed(val message: String) : UpdateUiState

    /** Running as a development build. */
    data object DevBuild : UpdateUiState
}
