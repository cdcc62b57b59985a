/*
 * Shows a fixed-height update banner that walks through check, download and install. On first
 * composition it calls announceUpdateOutcome on AppState, then runs UpdateChecker, whose result
 * toUiState maps to an UpdateUiState. Every later step replaces that single state: Available leads
 * to download, which streams progress into Downloading and ends in ReadyToInstall or Failed.
 * Install then asks AppState to settle open tabs, starts the installer helper and quits. All work
 * runs in the composable's coroutine scope, so leaving the composition cancels a running check or
 * download.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.BuildInfo
import com.calrolin.engine.AppUpdater
import com.calrolin.engine.AppVersion
import com.calrolin.engine.UpdateCheckResult
import com.calrolin.engine.UpdateChecker
import com.calrolin.engine.UpdateInstaller
import com.calrolin.engine.UpdatePlatform
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.announceUpdateOutcome
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** The update check's banner; [onExit] quits the app once the installer helper has started. */
@Composable
internal fun UpdateBanner(appState: AppState, onExit: () -> Unit) {
    // The scope is tied to this composable; its jobs are cancelled when the banner leaves the
    // composition, not when it is closed with the × icon.
    val scope = rememberCoroutineScope()
    // Idle renders nothing. It is the state before the first check and after the banner is closed.
    var state by remember { mutableStateOf<UpdateUiState>(UpdateUiState.Idle) }
    // Null on a platform no installer is published for.
    val updater = remember { UpdatePlatform.detect()?.let { AppUpdater(it) } }

    // Checking is set before the suspending call so the spinner shows while the check runs.
    fun check() = scope.launch {
        state = UpdateUiState.Checking
        // The result is mapped with the updater in hand, so an Available state can carry the
        // reason this copy cannot install it.
        state = UpdateChecker().check().toUiState(updater)
    }

    // download takes the installer and updater as non-null parameters, so the null checks made at
    // the button are not repeated here.
    fun download(latest: AppVersion, installer: UpdateInstaller, updater: AppUpdater) = scope.launch {
        // The bar starts with a null fraction, which shows an indeterminate bar until the first
        // progress report.
        state = UpdateUiState.Downloading(latest, null)
        // runCatching turns any download error into Failed, using its message or, without one, the
        // exception's class name. Success yields the downloaded file for ReadyToInstall.
        state = runCatching {
            // Each progress report divides bytes read by the total; with no total the bar stays
            // indeterminate. For example, 3,000,000 of 12,000,000 bytes gives 0.25.
            updater.download(installer) { read, total ->
                state = UpdateUiState.Downloading(latest, total?.let { read.toFloat() / it })
            }
        }.fold(
            onSuccess = { UpdateUiState.ReadyToInstall(latest, it) },
            onFailure = { UpdateUiState.Failed(it.message ?: it.javaClass.simpleName) },
        )
    }

    // Unsaved tabs are settled first; the helper installs once this process has exited.
    fun install(latest: AppVersion, file: File, updater: AppUpdater) = appState.requestCloseAll {
        // startHelper returns a Result, and onExit runs only on success. A helper that fails to
        // start leaves the app open with a Failed banner.
        updater.startHelper(file, latest)
            .onSuccess {
                // Tabs are settled already, so the window's quit guard exits straight away.
                onExit()
            }
            .onFailure { state = UpdateUiState.Failed("The installer could not be started: ${it.message}") }
    }

    // The effect is keyed on Unit, so the announcement and the first check run once each time the
    // banner enters the composition, not on every recomposition.
    LaunchedEffect(Unit) {
        appState.announceUpdateOutcome()
        check()
    }

    // state is copied into a local val so the when below can smart-cast it; a delegated var cannot
    // be smart-cast.
    val current = state
    // An idle banner returns before the Row, so it takes no space at all.
    if (current == UpdateUiState.Idle) return
    Row(
        // A fixed height, so the banner does not jump as its state changes.
        Modifier.fillMaxWidth().height(36.dp).background(AppThemeColors.accentSoft).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (current) {
            // Idle cannot reach here after the return above, but the when over the sealed state
            // still lists it to stay exhaustive.
            UpdateUiState.Idle -> Unit
            UpdateUiState.Checking -> {
                CircularProgressIndicator(Modifier.size(14.dp), color = AppThemeColors.accent, strokeWidth = 2.dp)
                BannerText("Checking for updates…")
            }
            is UpdateUiState.UpToDate -> {
                BannerText("Synapse ${BuildInfo.version} is up to date (latest release: ${current.latest}).")
                BannerButton("Check again") { check() }
            }
            is UpdateUiState.Available -> {
                // The check result may carry no installer; it matters only when there is no
                // blocker.
                val installer = current.result.installer
                BannerText("Synapse ${current.result.latest} is available (this is ${BuildInfo.version}).", strong = true)
                // Order matters: a blocker outranks a missing installer or updater. The download
                // button appears only when there is no blocker and both are present.
                when {
                    current.blocker != null -> BannerText(current.blocker, AppThemeColors.textMuted)
                    installer == null || updater == null ->
                        BannerText("No installer is published for this system.", AppThemeColors.textMuted)
                    else -> BannerButton("Download and install") { download(current.result.latest, installer, updater) }
                }
            }
            is UpdateUiState.Downloading -> {
                BannerText("Downloading Synapse ${current.latest}…")
                // The fraction is copied into a local so the progress lambda captures a
                // smart-cast, non-null Float.
                val fraction = current.fraction
                if (fraction == null) {
                    LinearProgressIndicator(Modifier.width(220.dp), color = AppThemeColors.accent)
                } else {
                    LinearProgressIndicator({ fraction }, Modifier.width(220.dp), color = AppThemeColors.accent)
                    // The fraction is shown as a whole percentage; 0.456 shows as "46 %".
                    BannerText("${(fraction * 100).roundToInt()} %")
                }
            }
            is UpdateUiState.ReadyToInstall -> {
                BannerText("Synapse ${current.latest} is downloaded and its checksum verified.", strong = true)
                // Without an updater no install button is shown. In this code ReadyToInstall is
                // only reached through download, which needs an updater.
                if (updater != null) BannerButton("Install and restart") { install(current.latest, current.file, updater) }
            }
            is UpdateUiState.Failed -> {
                BannerText("Update failed: ${current.message}", AppThemeColors.rose)
                BannerButton("Try again") { check() }
            }
            UpdateUiState.DevBuild -> BannerText("This is a development build; it does not check for updates.")
        }
        // The weighted spacer pushes the close icon to the far right of the row.
        Spacer(Modifier.weight(1f))
        // Closing hides the banner; a running check or download goes on behind it.
        Icon(
            Icons.Default.Close,
            contentDescription = "Close",
            tint = AppThemeColors.textMuted,
            modifier = Modifier.clip(AppRadius.xs).clickable { state = UpdateUiState.Idle }.size(16.dp),
        )
    }
}

/**
 * The banner state an update check's result leads to. [updater] (null where no installer
 * applies) gives the reason this copy cannot update itself.
 */
internal fun UpdateCheckResult.toUiState(updater: AppUpdater?): UpdateUiState = when (this) {
    // Each check result maps one to one onto a banner state. Only Available adds a blocker, which
    // is null when updater is null or when selfUpdateBlocker returns none.
    UpdateCheckResult.DevBuild -> UpdateUiState.DevBuild
    is UpdateCheckResult.UpToDate -> UpdateUiState.UpToDate(latest)
    is UpdateCheckResult.Available -> UpdateUiState.Available(this, updater?.selfUpdateBlocker())
    is UpdateCheckResult.Failed -> UpdateUiState.Failed(message)
}

/**
 * This is the banner's shared 13 sp text style; strong switches to semibold.
 */
@Composable
private fun BannerText(text: String, color: Color = AppThemeColors.textPrimary, strong: Boolean = false) {
    Text(text, color = color, fontSize = 13.sp, fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal)
}

/**
 * A clickable accent-colored label serves as the banner's button. It is clipped before clickable
 * so the ripple keeps the rounded corners, with its padding inside the hit area.
 */
@Composable
private fun BannerButton(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = AppThemeColors.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(AppRadius.sm).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
