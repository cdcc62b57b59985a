/*
 * Tests UpdateChecker and AppUpdater against a local HttpServer that serves files from the site
 * directory. publish writes an installer and a latest.json manifest naming it with a checksum.
 * check compares that manifest against current version 1.0.0 on Linux. The tests cover a newer
 * release and its download with progress, an equal version counting as up to date, a missing or
 * unreadable manifest, and an installer whose checksum does not match.
 */
package com.calrolin.engine

import com.calrolin.ui.components.UpdateUiState
import com.calrolin.ui.components.toUiState
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The update check against a local server that serves what each test writes into [site]. */
class UpdateCheckTest {
    @TempDir
    lateinit var site: File

    @TempDir
    lateinit var work: File

    private lateinit var server: HttpServer
    private val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    /**
     * The installer has fixed contents, so the sha256 getter can compute the checksum the manifest
     * lists.
     */
    private val installerBytes = ByteArray(200_000) { (it % 251).toByte() }

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The request path is mapped to a file under site. A missing file gets a 404, and the
        // length of -1 means the 404 has no body.
        server.createContext("/") { exchange ->
            val file = File(site, exchange.requestURI.path.removePrefix("/"))
            val bytes = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> bytes?.let(out::write) }
        }
        server.start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    private fun publish(version: String, sha256: String) {
        File(site, "synapse.deb").writeBytes(installerBytes)
        File(site, "latest.json").writeText(
            """{"version": "$version", "installers": {"linux": {"file": "synapse.deb", "sha256": "$sha256"}}}""",
        )
    }

    /**
     * With 1.0.0 as the running version, publishing 1.0.1 gives Available and publishing 1.0.0
     * gives UpToDate.
     */
    private fun check() = runBlocking { UpdateChecker(baseUrl = baseUrl).check("1.0.0", UpdatePlatform.LINUX) }

    private val sha256 get() = MessageDigest.getInstance("SHA-256").digest(installerBytes).joinToString("") { "%02x".format(it) }

    @Test
    fun `a newer release is offered, and its installer downloads with the checksum verified`() {
        publish("1.0.1", sha256)

        val result = assertIs<UpdateCheckResult.Available>(check())
        assertEquals(AppVersion(1, 0, 1), result.latest)
        val installer = assertNotNull(result.installer)
        assertEquals("$baseUrl/synapse.deb", installer.url)

        // Not started from an installed package: the banner says why it cannot update itself.
        val updater = AppUpdater(UpdatePlatform.LINUX, appPath = null, tempDir = work)
        val state = assertIs<UpdateUiState.Available>(result.toUiState(updater))
        assertEquals("This copy of Synapse was not started from an installed package.", state.blocker)

        var progress = 0L to null as Long?
        val file = runBlocking { updater.download(installer) { read, total -> progress = read to total } }
        assertTrue(file.readBytes().contentEquals(installerBytes))
        assertEquals(200_000L to 200_000L, progress)
    }

    @Test
    fun `the release this build already is counts as up to date`() {
        publish("1.0.0", sha256)
        assertEquals(UpdateCheckResult.UpToDate(AppVersion(1, 0, 0)), check())
    }

    @Test
    fun `a broken manifest and a missing one fail the check`() {
        // Nothing is published yet, so latest.json is missing and the server answers 404.
        assertIs<UpdateCheckResult.Failed>(check()).also { assertTrue("HTTP 404" in it.message) }
        // The manifest is cut off in the middle of the JSON, so it cannot be parsed.
        File(site, "latest.json").writeText("""{"version": """)
        assertEquals(UpdateCheckResult.Failed("The update information on updates.example could not be read."), check())
    }

    @Test
    fun `an installer whose checksum does not match is refused and deleted`() {
        // Sixty-four zeros have the length of a SHA-256 hex digest but do not match the installer,
        // so the check is reached and fails.
        publish("1.0.1", "0".repeat(64))
        val installer = assertNotNull(assertIs<UpdateCheckResult.Available>(check()).installer)

        val failure = assertFailsWith<IOException> {
            runBlocking { AppUpdater(UpdatePlatform.LINUX, tempDir = work).download(installer) { _, _ -> } }
        }
        assertEquals("Installer checksum mismatch. Try again in a few minutes.", failure.message)
        // The downloaded file must not be left behind in the temporary directory after the
        // mismatch.
        assertEquals(emptyList(), work.listFiles()!!.filter { it.name.startsWith("synapse-installer-") })
    }
}
