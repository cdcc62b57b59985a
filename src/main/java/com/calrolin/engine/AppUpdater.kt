package com.calrolin.engine

import com.calrolin.BuildInfo
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a platform installer and hands the installation to a detached helper script,
 * which waits for the running app to exit, runs the platform installer (prompting for the
 * password where needed), and starts the app again.
 */
class AppUpdater(
  private val platform: UpdatePlatform,
  private val client: OkHttpClient = updateHttpClient,
  // jpackage sets this to the launcher in the installed package. When Synapse is run from
  // source or from a loose jar it is absent, and there is nothing to update.
  private val appPath: String? =
      System.getProperty("jpackage.app-path"),
  // Where downloads and the helper scripts live; restricted to this user where possible
  // (see ensureWorkDir).
  private val tempDir: File = defaultWorkDir(),
) {
  /** The diagnostic log the helper appends to; shown to the user if the update fails. */
  val logFile: File
    get() = logFileIn(tempDir)

  /**
   * Why this copy cannot update itself, or null when it can. Meant to be checked before any
   * download.
   */
  fun selfUpdateBlocker(): String? {
    val appPath = appPath
        ?: return "This copy of Synapse was not started from an installed package."
    val launcher = File(appPath)
    return when (platform) {
      UpdatePlatform.LINUX ->
          when {
            // Only a launcher under /opt/ counts as installed from the .deb.
            !launcher.path.startsWith("/opt/") ->
                "This copy of Synapse was not installed from the .deb package."
            findExecutable("pkexec") == null ->
                "pkexec is not available to ask for the administrator password."
            findExecutable("apt-get") == null ->
                "Synapse updates itself with apt, which is not available here."
            else -> null
          }
      UpdatePlatform.MACOS -> {
        val bundle = macBundleOf(launcher)
        when {
          bundle == null -> "The Synapse.app bundle could not be located."
          // The script renames the bundle to a sibling and moves the new one in, so both the
          // bundle and its parent must be writable.
          !bundle.parentFile.canWrite() || !bundle.canWrite() ->
              "Synapse is running from ${bundle.parentFile}, which your user cannot change. " +
                  "Install it into Applications first."
          else -> null
        }
      }
      UpdatePlatform.WINDOWS ->
          if (launcher.isFile) null else "The Synapse executable could not be located."
    }
  }

  /**
   * Download [installer] to [tempDir], verify its SHA-256 checksum, and return the file.
   * [onProgress] receives the bytes read so far and the total size when it is known.
   *
   * Cancellation is checked between reads, so a cancelled download stops promptly; a failed
   * or cancelled download deletes its partial file.
   */
  suspend fun download(
    installer: UpdateInstaller,
    onProgress: (bytesRead: Long, totalBytes: Long?) -> Unit,
  ): File =
      withContext(Dispatchers.IO) {
        ensureWorkDir()
        // Clear leftovers from aborted attempts before writing the next download.
        deleteStaleDownloads()

        // The prefix lets deleteStaleDownloads find this file later. The installer's own file name
        // is kept as the suffix, so its extension survives.
        val target = File.createTempFile(DOWNLOAD_PREFIX, "-${installer.fileName}", tempDir)
        try {
          val digest = MessageDigest.getInstance("SHA-256")
          client.newCall(Request.Builder().url(installer.url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download failed: HTTP ${response.code}")
            val body = response.body ?: throw IOException("Download failed: empty response")
            // contentLength() is -1 when the size is unknown. Zero and -1 both become null, so
            // onProgress never sees a total of 0.
            val total = body.contentLength().takeIf { it > 0 }
            body.byteStream().use { input ->
              target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var read = 0L
                while (true) {
                  // Throws CancellationException when the coroutine is cancelled. The catch below
                  // deletes the partial file and rethrows it.
                  currentCoroutineContext().ensureActive()
                  val n = input.read(buffer)
                  // A negative count is end of stream.
                  if (n < 0) break
                  output.write(buffer, 0, n)
                  digest.update(buffer, 0, n)
                  read += n
                  // This is called on the IO thread once per chunk of up to 64 KiB. A 10 MiB
                  // download gives about 160 calls.
                  onProgress(read, total)
                }
              }
            }
          }
          val actual = digest.digest().toHex()
          // toHex yields lowercase, so only the expected value needs lowering. A mismatch throws,
          // and the catch below deletes the download.
          if (actual != installer.sha256.lowercase()) {
            throw IOException("Installer checksum mismatch. Try again in a few minutes.")
          }
          target
        } catch (c: Throwable) {
          target.delete()
          throw c
        }
      }

  /**
   * Start the platform install in a detached helper and return without waiting.
   *
   * On success the caller must exit so the files are free to be replaced; the helper
   * relaunches the app afterwards. The result says only that the helper was started.
   */
  fun startHelper(installer: File, target: AppVersion): Result<Unit> = runCatching {
    // This throws before the marker is written. runCatching turns it into a failed Result.
    val app = requireNotNull(appPath) { "Not running from an installed package" }
    // The helper polls this pid and starts installing only after this process has exited.
    val pid = ProcessHandle.current().pid().toString()
    ensureWorkDir()
    // The marker is written before any helper starts. A helper that runs, with the app then
    // exiting, is always followed by a marker for consumeOutcome to read.
    writeMarker(target, installer)
    // A failure to start the helper removes the marker again, so the next launch does not
    // report an install that was never attempted.
    try {
      when (platform) {
        UpdatePlatform.MACOS -> {
          val bundle = requireNotNull(macBundleOf(File(app))) { "Synapse.app not found" }
          val script = writeScript(".sh", MAC_UPDATE_SCRIPT)
          // The argument order must match $1..$3 in MAC_UPDATE_SCRIPT: pid, disk image, bundle.
          spawn(listOf("/bin/sh", script.path, pid, installer.path, bundle.path))
        }
        // pkexec asks for the administrator password itself, so no terminal is needed.
        UpdatePlatform.LINUX -> {
          val pkexec = requireNotNull(findExecutable("pkexec")) { "pkexec not found" }
          val aptGet = requireNotNull(findExecutable("apt-get")) { "apt-get not found" }
          // The script reads pid, package, launcher, pkexec and apt-get as $1..$5, in the order
          // listed below.
          val script = writeScript(".sh", LINUX_UPDATE_SCRIPT)
          // setsid, when available, detaches the helper into its own session.
          val command =
              listOfNotNull(
                  findExecutable("setsid")?.path,
                  "/bin/sh",
                  script.path,
                  pid,
                  installer.path,
                  app,
                  pkexec.path,
                  aptGet.path,
              )
          // When setsid is absent, listOfNotNull drops it, and /bin/sh runs the script directly
          // with the same arguments.
          spawn(command)
        }
        UpdatePlatform.WINDOWS -> {
          val script = writeScript(".ps1", WINDOWS_UPDATE_SCRIPT)
          // The named arguments must match the param() block of WINDOWS_UPDATE_SCRIPT.
          spawn(
              listOf(
                  "powershell.exe",
                  "-NoProfile",
                  "-NonInteractive",
                  "-ExecutionPolicy",
                  "Bypass",
                  "-WindowStyle",
                  "Hidden",
                  "-File",
                  script.path,
                  "-ProcessId",
                  pid,
                  "-Msi",
                  installer.path,
                  "-App",
                  app,
                  "-MsiLog",
                  File(tempDir, "synapse-install.log").path,
              ))
        }
      }
    } catch (c: Throwable) {
      // This undoes writeMarker when any branch above throws, including a missing bundle or
      // pkexec.
      markerFileIn(tempDir).delete()
      throw c
    }
  }

  /**
   * Helper output and errors are appended to the log, never truncating it. stdin reads from the
   * null device, so the helper cannot block on input. The Process is not awaited.
   */
  private fun spawn(command: List<String>): Process =
      ProcessBuilder(command)
          .redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
          .redirectInput(File(if (platform == UpdatePlatform.WINDOWS) "NUL" else "/dev/null"))
          .start()

  private fun writeScript(suffix: String, content: String): File {
    val script = File.createTempFile("synapse-updater-", suffix, tempDir)
    script.writeText(content)
    // Owner-only execute. The helpers are run through /bin/sh or powershell in any case.
    script.setExecutable(true, true)
    return script
  }

  /**
   * Record that an install has been handed off, so the next launch can tell whether it
   * happened: a password dialog left unanswered or an aborted MSI changes nothing, and
   * without this the user is left guessing which version they are running.
   */
  private fun writeMarker(target: AppVersion, installer: File) {
    val props =
        Properties().apply {
          // This must round-trip through AppVersion.parse in consumeOutcome, or the outcome is
          // dropped.
          setProperty("version", target.toString())
          setProperty("installer", installer.absolutePath)
        }
    markerFileIn(tempDir).outputStream().use { props.store(it, "Synapse update in progress") }
  }

  private fun ensureWorkDir() {
    // isDirectory is checked first because mkdirs() returns false for a directory that already
    // exists.
    if (!tempDir.isDirectory && !tempDir.mkdirs()) throw IOException("Cannot create $tempDir")
    // Restrict the directory to this user; file systems without POSIX permissions are left
    // as they are.
    runCatching {
      // This fails on file systems without POSIX attributes. runCatching ignores that and keeps
      // going.
      Files.setPosixFilePermissions(
          tempDir.toPath(), PosixFilePermissions.fromString("rwx------"))
    }
  }

  /**
   * Only files with the download prefix are removed; scripts, log and marker stay. listFiles
   * returns null if the directory cannot be read.
   */
  private fun deleteStaleDownloads() {
    tempDir
        .listFiles { f -> f.isFile && f.name.startsWith(DOWNLOAD_PREFIX) }
        ?.forEach { it.delete() }
  }

  companion object {
    private const val MARKER_FILE = "synapse-update-pending.properties"
    private const val DOWNLOAD_PREFIX = "synapse-installer-"

    /**
     * The working directory for downloads and helper scripts. Linux uses
     * `$XDG_CACHE_HOME/synapse/update` (or `~/.cache/synapse/update` when that is unset or
     * blank); every other platform uses the system temp dir. The parameters make the choice
     * testable independently of the host.
     */
    internal fun defaultWorkDir(
      platform: UpdatePlatform? = UpdatePlatform.detect(),
      xdgCacheHome: String? = System.getenv("XDG_CACHE_HOME"),
      userHome: File = File(System.getProperty("user.home")),
      tmpDir: File = File(System.getProperty("java.io.tmpdir")),
    ): File =
        when (platform) {
          // Example: XDG_CACHE_HOME=/x/cache gives /x/cache/synapse/update. Unset or "  " with
          // home /home/u gives /home/u/.cache/synapse/update.
          UpdatePlatform.LINUX -> File(xdgCacheHome?.takeIf { it.isNotBlank() }?.let(::File)
              ?: File(userHome, ".cache"), "synapse/update")
          else -> tmpDir
        }

    /**
     * The log lives beside the downloads. spawn appends to it, so earlier attempts stay readable.
     */
    private fun logFileIn(dir: File): File = File(dir, "synapse-update.log")

    private fun markerFileIn(dir: File): File = File(dir, MARKER_FILE)

    /**
     * Report the outcome of an attempted update, if one is pending.
     *
     * The marker is removed whatever it says, so the outcome is reported once. An unreadable
     * or incomplete marker counts as nothing pending.
     */
    fun consumeOutcome(
      currentVersion: String = BuildInfo.version,
      tempDir: File = defaultWorkDir(),
    ): UpdateOutcome? {
      val marker = markerFileIn(tempDir).takeIf { it.isFile } ?: return null
      val props =
          runCatching { markerFileIn(tempDir).inputStream().use { Properties().apply { load(it) } } }
              .getOrNull()
      // The marker is deleted before its content is checked, so an unreadable or unparsable marker
      // is also consumed.
      marker.delete()
      props ?: return null

      // An unparsable version counts as nothing pending. The marker is already gone by then.
      val target = props.getProperty("version")?.let(AppVersion::parse) ?: return null
      val current = AppVersion.parse(currentVersion) ?: return null
      // A version at or past the target counts as installed.
      return if (current >= target) {
        // This carries the running version, which may be newer than the target.
        UpdateOutcome.Installed(current)
      } else {
        UpdateOutcome.NotInstalled(
            target,
            props.getProperty("installer")?.let(::File)?.takeIf { it.isFile },
            logFileIn(tempDir),
        )
      }
    }

    /**
     * The launcher is `Synapse.app/Contents/MacOS/Synapse`, so the bundle is three levels up
     * from it -- and only when that directory is in fact a `.app` bundle. Anything else
     * resolves to null.
     */
    internal fun macBundleOf(launcher: File): File? =
        launcher.parentFile?.parentFile?.parentFile?.takeIf { it.name.endsWith(".app") }

    /**
     * Find an absolute path for a program without going through the shell. The app runs from
     * a GUI session whose PATH is not necessarily a login shell's, so the usual system
     * directories are checked too.
     */
    internal fun findExecutable(name: String): File? =
        (System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() } +
                listOf("/usr/bin", "/bin", "/usr/sbin", "/sbin"))
            .asSequence()
            .map { dir -> File(dir, name) }
            .firstOrNull { it.isFile && it.canExecute() }

    /** Lowercase hex encoding of the bytes. */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Positional arguments follow startHelper's LINUX branch. The script deletes itself and
     * relaunches the app whether or not the install succeeded.
     */
    internal val LINUX_UPDATE_SCRIPT =
        """#!/bin/sh
# Synapse updater: installs the package once the running copy has exited,
# then starts Synapse again.
PID="$1"
DEB="$2"
APP="$3"
PKEXEC="$4"
APT_GET="$5"
echo "Synapse update started $(date)"
while kill -0 "${'$'}PID" 2>/dev/null; do sleep 0.5; done

# The lock timeout rides out an unattended upgrade holding the dpkg lock.
if "${'$'}PKEXEC" "${'$'}APT_GET" -o DPkg::Lock::Timeout=120 install -y --reinstall "${'$'}DEB"; then
  echo "Installed ${'$'}DEB"
  rm -f "${'$'}DEB"
else
  # pkexec: 126 = password dialog dismissed, 127 = not authorized or no agent.
  # The package is kept so it can be installed by hand.
  echo "Installing ${'$'}DEB failed (exit code $?)"
fi
rm -f "$0"
exec "${'$'}APP" >/dev/null 2>&1
"""

    /**
     * Arguments are pid, disk image and bundle path. The old bundle is restored if the swap fails,
     * and the app is reopened either way.
     */
    internal val MAC_UPDATE_SCRIPT =
        """#!/bin/sh
# Synapse updater: replaces the app bundle once the running copy has exited,
# then starts Synapse again. The old bundle is kept until the new one is in
# place, so a failed copy leaves the old version working.
PID="$1"
DMG="$2"
APP="$3"
echo "Synapse update started $(date)"
while kill -0 "${'$'}PID" 2>/dev/null; do sleep 0.5; done

MOUNT=$(hdiutil attach "${'$'}DMG" -nobrowse -readonly | grep -Eo '/Volumes/.*$' | tail -1)
if [ -n "${'$'}MOUNT" ] && [ -d "${'$'}MOUNT/Synapse.app" ]; then
  STAGED="${'$'}APP.update"
  OLD="${'$'}APP.old"
  rm -rf "${'$'}STAGED" "${'$'}OLD"
  if ditto "${'$'}MOUNT/Synapse.app" "${'$'}STAGED"; then
    if mv "${'$'}APP" "${'$'}OLD" && mv "${'$'}STAGED" "${'$'}APP"; then
      rm -rf "${'$'}OLD"
      echo "Installed new version"
      rm -f "${'$'}DMG"
    else
      echo "Swapping the bundle failed; restoring the old version"
      [ -d "${'$'}OLD" ] && [ ! -d "${'$'}APP" ] && mv "${'$'}OLD" "${'$'}APP"
    fi
  else
    echo "Copying the new bundle failed"
  fi
  rm -rf "${'$'}STAGED"
  # Downloaded by the app, not a browser, so there should be no quarantine
  # flag; clear it anyway so Gatekeeper never blocks the relaunch.
  xattr -dr com.apple.quarantine "${'$'}APP" 2>/dev/null || true
  hdiutil detach "${'$'}MOUNT" -quiet
else
  echo "Could not mount ${'$'}DMG"
fi
rm -f "$0"
open "${'$'}APP"
"""

    /**
     * The finally block relaunches the app even after a failed or cancelled install.
     */
    internal val WINDOWS_UPDATE_SCRIPT =
        """# Synapse updater: msiexec cannot replace files the running app holds open,
# so this waits for it to exit first.
param([int]${'$'}ProcessId, [string]${'$'}Msi, [string]${'$'}App, [string]${'$'}MsiLog)
${'$'}ErrorActionPreference = "Stop"
Write-Output "Synapse update started ${'$'}(Get-Date)"
try {
    Wait-Process -Id ${'$'}ProcessId -ErrorAction SilentlyContinue
    # The app runs in a child of the Synapse.exe launcher, and the launcher
    # outlives it by a moment; wait for every process running from the install,
    # so msiexec finds no file in use.
    Get-Process -ErrorAction SilentlyContinue |
        Where-Object { ${'$'}_.Path -eq ${'$'}App } |
        Wait-Process -Timeout 60 -ErrorAction SilentlyContinue

    # Same flags as install-windows.ps1: /qb shows progress and the UAC prompt,
    # /l*v overrides a logging policy path that may not exist.
    ${'$'}proc = Start-Process msiexec.exe -ArgumentList "/i", "`"${'$'}Msi`"", "/qb", "/l*v", "`"${'$'}MsiLog`"" -Wait -PassThru
    Write-Output "msiexec exit code: $(${'$'}proc.ExitCode)"
    # 0 = installed, 3010 = installed, reboot pending. Keep the MSI otherwise,
    # so it can be installed by hand.
    if (${'$'}proc.ExitCode -eq 0 -or ${'$'}proc.ExitCode -eq 3010) {
        Remove-Item ${'$'}Msi -Force -ErrorAction SilentlyContinue
    }
} catch {
    Write-Output "Update failed: ${'$'}_"
} finally {
    Start-Process -FilePath ${'$'}App
    Remove-Item ${'$'}PSCommandPath -Force -ErrorAction SilentlyContinue
}
"""
  }
}
