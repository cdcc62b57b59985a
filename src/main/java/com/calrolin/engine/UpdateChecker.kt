package com.calrolin.engine

import com.calrolin.BuildInfo
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/** Where the manifest and the installers are hosted. */
const val DOWNLOADS_URL = "https://updates.example/downloads"

/**
 * The base URL update checks use: the `synapse.updates.url` system property, else the
 * `SYNAPSE_UPDATES_URL` environment variable, else [DOWNLOADS_URL]. Lets a stand-in server
 * (stubs/update_server.py) take the downloads site's place.
 */
val updatesBaseUrl: String
    get() = System.getProperty("synapse.updates.url") ?: System.getenv("SYNAPSE_UPDATES_URL") ?: DOWNLOADS_URL

/** The shared HTTP client for update checks. */
val updateHttpClient: OkHttpClient by lazy {
    // Built on first use; the timeouts stop a stalled server from hanging a check forever.
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}

/**
 * Checks the downloads site for a newer build by fetching the release
 * manifest ([MANIFEST_FILE]). Installers are identified by the SHA-256
 * checksum recorded in the manifest.
 */
class UpdateChecker(
    private val client: OkHttpClient = updateHttpClient,
    private val baseUrl: String = updatesBaseUrl,
) {
    /**
     * Fetches the manifest and evaluates it against the running build.
     *
     * Transport and parse failures are returned as [UpdateCheckResult.Failed];
     * the result carries the exception's *message* but never the exception
     * itself. Cancellation is rethrown.
     *
     * The blocking network I/O runs on [Dispatchers.IO].
     *
     * @param currentVersion The running build's version ([BuildInfo.version] in
     *   production); injected so the comparison is testable. A value that does
     *   not parse as a release yields [UpdateCheckResult.DevBuild].
     * @param platform The platform to resolve an installer for; injected so a
     *   test is not tied to the host OS. `null` resolves no installer.
     */
    suspend fun check(
        currentVersion: String = BuildInfo.version,
        platform: UpdatePlatform? = UpdatePlatform.detect(),
    ): UpdateCheckResult {
        // Parsed before any network call, so a development build never contacts the server.
        val current = AppVersion.parse(currentVersion) ?: return UpdateCheckResult.DevBuild

        val manifestText = try {
            fetchManifest()
        } catch (e: CancellationException) {
            // This catch must come before the Exception one, because CancellationException is
            // itself an Exception and would otherwise be reported as Failed.
            throw e // never swallow cooperative cancellation
        } catch (e: Exception) {
            return UpdateCheckResult.Failed(
                "Could not reach updates.example (${e.message ?: e.javaClass.simpleName}).",
            )
        }

        // Decoding does not suspend, so runCatching here only turns malformed or mismatched
        // manifest text into Failed.
        val manifest = runCatching {
            JSON.decodeFromString<UpdateManifest>(manifestText)
        }.getOrNull() ?: return UpdateCheckResult.Failed(
            "The update information on updates.example could not be read.",
        )

        return evaluate(current, manifest, platform, baseUrl)
    }

    /** Downloads the manifest's raw text. May throw on any transport failure. */
    private suspend fun fetchManifest(): String = withContext(Dispatchers.IO) {
        // A per-request cache buster so no intermediary cache serves a stale manifest.
        val request = Request.Builder()
            .url("$baseUrl/$MANIFEST_FILE?t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .build()
        // use closes the response even when error() throws, and that message (for example "HTTP
        // 404") reaches the Failed text.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            (response.body ?: error("empty response")).string()
        }
    }

    companion object {
        /** The manifest's path relative to [DOWNLOADS_URL]. */
        const val MANIFEST_FILE = "latest.json"

        /** A bare file name, as the download URL is built from it. */
        private val SAFE_FILE_NAME = Regex("[A-Za-z0-9._-]+")
        /**
         * Exactly 64 hex digits of either case; the installer stores it lowercased.
         */
        private val SHA256_HEX = Regex("[0-9a-fA-F]{64}")

        /**
         * Pure comparison and installer resolution, split out so the
         * network-free logic is unit-testable.
         */
        fun evaluate(
            current: AppVersion,
            manifest: UpdateManifest,
            platform: UpdatePlatform?,
            baseUrl: String = DOWNLOADS_URL,
        ): UpdateCheckResult {
            // A bad manifest version is a failure, unlike a bad current version, which means
            // DevBuild.
            val latest = AppVersion.parse(manifest.version)
                ?: return UpdateCheckResult.Failed(
                    "The update information names an invalid version \"${manifest.version}\".",
                )

            // Equal-or-older versions are "up to date": this both suppresses the
            // prompt once a release is installed and means a stale or compromised
            // manifest can only ever *un*-prompt.
            if (latest <= current) return UpdateCheckResult.UpToDate(latest)

            // Never synthesize a download URL from the manifest: take only the
            // bare file name and join it onto our own downloads path. A manifest
            // entry with a path, traversal, a scheme, or a malformed checksum has
            // no installer rather than yielding a best-effort link.
            val installer = platform
                ?.let { manifest.installers[it.key] }
                ?.takeIf {
                    // "." and ".." pass SAFE_FILE_NAME, so they are rejected separately; they
                    // would name the directory or its parent.
                    it.file.matches(SAFE_FILE_NAME) &&
                        it.file != "." &&
                        it.file != ".." &&
                        it.sha256.matches(SHA256_HEX)
                }
                ?.let {
                    // trimEnd avoids a double slash: ".../downloads/" plus "a.exe" gives
                    // ".../downloads/a.exe".
                    UpdateInstaller(
                        url = "${baseUrl.trimEnd('/')}/${it.file}",
                        fileName = it.file,
                        sha256 = it.sha256.lowercase(Locale.ROOT),
                    )
                }

            // installer may be null: a newer version is still reported without a platform, an
            // entry or a valid entry.
            return UpdateCheckResult.Available(latest, installer)
        }

        /**
         * Unknown manifest fields are ignored, so added keys do not break parsing.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
