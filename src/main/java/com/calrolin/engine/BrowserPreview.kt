package com.calrolin.engine

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.HexFormat
import java.util.LinkedHashMap

/**
 * Serves response bytes to a browser, which renders what a text viewer
 * never could: HTML with real JavaScript, images, video, PDF.
 *
 * The bytes stay in memory and are served from a loopback-only `127.0.0.1` address on
 * an ephemeral port. They never touch the disk, and a loopback socket accepts
 * connections from localhost alone.
 *
 * Each response gets a random token as its path, which keeps two previews from
 * ever resolving to each other's bytes. Only GET and HEAD are answered.
 *
 * The port is opened on the first preview and the same one is reused afterwards.
 * The store stays small and prunes the oldest entries on its own.
 */
class BrowserPreview(
    private val capacity: Int = 20,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {

    private class Entry(val bytes: ByteArray, val contentType: String)

    private val random = SecureRandom()
    private val entries = LinkedHashMap<String, Entry>()
    private var storedBytes = 0L
    private var server: HttpServer? = null

    /**
     * Stores the bytes and returns an address that serves them with the real
     * content type. [fileName] only makes the URL readable; the token is what keys the lookup.
     */
    fun publish(bytes: ByteArray, contentType: String, fileName: String): URI {
        // 16 random bytes give a 32-character hex token.
        val token = ByteArray(16).also(random::nextBytes).let(HexFormat.of()::formatHex)

        // The same lock guards entries, storedBytes and server, because respond reads entries on
        // the server's thread.
        val port = synchronized(this) {
            entries[token] = Entry(bytes, contentType)
            storedBytes += bytes.size
            evictOldest()
            (server ?: startServer().also { server = it }).address.port
        }

        // URLEncoder writes spaces as "+", which a URL path reads as a literal plus, so they
        // become %20.
        val path = URLEncoder.encode(fileName, Charsets.UTF_8).replace("+", "%20")
        return URI("http://127.0.0.1:$port/$token/$path")
    }

    /** Shuts the server down and drops all stored entries. */
    fun stop() = synchronized(this) {
        server?.stop(0)
        server = null
        entries.clear()
        storedBytes = 0L
    }

    /**
     * LinkedHashMap keeps insertion order, so the first entry is always the oldest publish.
     */
    private fun evictOldest() {
        // The most recent entry is never evicted, even if it alone exceeds the byte budget.
        while (entries.size > 1 && (entries.size > capacity || storedBytes > maxBytes)) {
            val oldest = entries.entries.first()
            storedBytes -= oldest.value.bytes.size
            entries.remove(oldest.key)
        }
    }

    private fun startServer(): HttpServer {
        // Port 0 lets the OS choose a free ephemeral port, and backlog 0 means the system default.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // use() closes the exchange after every reply, including the early 405 and 404 returns.
        http.createContext("/") { exchange -> exchange.use(::respond) }

        // Threads inherit daemon status from the thread that creates them, so starting the
        // server from a daemon thread keeps its dispatcher from holding the JVM alive.
        Thread { http.start() }.apply { isDaemon = true; start() }.join()
        return http
    }

    private fun respond(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET" && exchange.requestMethod != "HEAD") {
            exchange.sendResponseHeaders(405, -1)
            return
        }

        // "/token/name" splits into ["", token, name]; a path without a token yields "", which
        // never matches a key.
        val token = exchange.requestURI.path.split('/').getOrNull(1).orEmpty()
        val entry = synchronized(this) { entries[token] }

        if (entry == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }

        with(exchange.responseHeaders) {
            set("Content-Type", entry.contentType)
            // Never "attachment": the point is that the browser renders the content.
            set("Content-Disposition", "inline")
            set("Cache-Control", "no-store")
            // Stops browsers from sniffing a MIME type different from Content-Type.
            set("X-Content-Type-Options", "nosniff")
        }

        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(200, -1)
            return
        }

        // For sendResponseHeaders, a length of 0 means chunked and -1 means no body, so an empty
        // entry sends -1.
        exchange.sendResponseHeaders(200, entry.bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.write(entry.bytes)
    }

    companion object {
        const val DEFAULT_MAX_BYTES: Long = 100L * 1024 * 1024
    }
}
