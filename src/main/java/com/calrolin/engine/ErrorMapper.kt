package com.calrolin.engine

import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.AccessDeniedException
import java.nio.file.NoSuchFileException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.script.ScriptException
import kotlinx.serialization.SerializationException

/**
 * Translates raw [Throwable]s into [MappedError]s a person can act on.
 */
object ErrorMapper {

    /** Hard cap on the cause-chain walk, so a self-referencing cause cannot spin forever. */
    private const val MAX_CAUSE_DEPTH = 12

    /** Longest stack trace kept for the detail view. */
    private const val MAX_DETAIL_LINES = 200

    /**
     * Map a [Throwable] to a friendly title, message and the raw stack trace.
     *
     * @param title overrides the auto-derived headline when the caller knows better.
     * @param context says what the user was doing, and is prepended to the message:
     *   `context: message`. Null or blank leaves the message untouched.
     */
    fun map(throwable: Throwable, title: String? = null, context: String? = null): MappedError {
        // Title and summary come from the innermost cause, but the stack trace below uses the
        // outer throwable, so the wrapping frames stay visible.
        val cause = rootCauseOf(throwable)
        val (derivedTitle, detail) = describe(cause)
        return MappedError(
            title ?: derivedTitle,
            if (context.isNullOrBlank()) detail else "$context: $detail",
            stackTraceOf(throwable),
        )
    }

    /**
     * Build a [MappedError] from text the caller supplies themselves.
     *
     * An empty or whitespace-only [details] is treated as absent.
     */
    fun map(title: String, message: String, details: String? = null): MappedError =
        MappedError(title, message, details?.takeIf { it.isNotBlank() })

    /**
     * The full technical detail for the raw trace view: the throwable's name and
     * message followed by its stack. Truncated to [MAX_DETAIL_LINES].
     */
    fun stackTraceOf(throwable: Throwable): String {
        // trimEnd drops a trailing newline so lines() doesn't count an empty last line. For a
        // 250-line trace, 200 lines are kept, followed by "… 50 more lines".
        val raw = throwable.stackTraceToString().trimEnd()
        val lines = raw.lines()
        return if (lines.size <= MAX_DETAIL_LINES) {
            raw
        } else {
            (lines.take(MAX_DETAIL_LINES) + "… ${lines.size - MAX_DETAIL_LINES} more lines").joinToString("\n")
        }
    }

    /** Walk the cause chain to its end. Bounded, and safe against self-reference. */
    fun rootCauseOf(throwable: Throwable): Throwable {
        var current = throwable
        var depth = 0
        while (depth < MAX_CAUSE_DEPTH) {
            val parent = current.cause ?: return current
            // This catches only a throwable that names itself as its cause. Longer cycles such as
            // A→B→A end only at MAX_CAUSE_DEPTH.
            if (parent === current) return current
            current = parent
            depth++
        }
        // Reached only after MAX_CAUSE_DEPTH steps. The result is then the 13th throwable in the
        // chain, not necessarily its root.
        return current
    }

    /** Headline + one-line summary for the root cause, with a generic fallback. */
    private fun describe(t: Throwable): Pair<String, String> {
        // A null message becomes empty, so the ifBlank fallbacks below apply to it too.
        val message = t.message?.trim().orEmpty()
        // Order matters because the first matching branch wins. Subclasses must come before their
        // parents: SSLHandshakeException before SSLException, NumberFormatException before
        // IllegalArgumentException, and every IOException subtype before IOException.
        return when (t) {
            // Network — ordered most-specific first; the Socket* family all extend IOException.
            is UnknownHostException -> "Host not found" to
                "Could not resolve \"${message.ifBlank { "the host" }}\". Check the URL and your network connection."
            is ConnectException -> "Connection refused" to
                message.ifBlank { "The server refused the connection. Check the host, the port, and that the service is running." }
            is NoRouteToHostException -> "Host unreachable" to
                message.ifBlank { "No route to the host. Check your network, VPN, or firewall." }
            is SocketTimeoutException -> "Request timed out" to
                "The server did not answer in time. Raise the timeout in Settings, or check the service."
            is SSLHandshakeException -> "TLS handshake failed" to
                message.ifBlank { "The server's certificate was not accepted. A self-signed or expired certificate is the usual cause." }
            is SSLException -> "TLS error" to
                message.ifBlank { "The secure connection failed." }
            // Scripting
            is ScriptException -> "Script error" to
                message.ifBlank { "The script could not be compiled or executed." }
            // Data
            is SerializationException -> "Invalid JSON" to
                message.ifBlank { "The content could not be parsed as JSON." }
            // Files
            is FileNotFoundException -> "File not found" to
                message.ifBlank { "The file does not exist." }
            is NoSuchFileException -> "File not found" to
                (t.file?.let { "\"$it\" does not exist." } ?: "The file does not exist.")
            is AccessDeniedException -> "Access denied" to
                (t.file?.let { "No permission to access \"$it\"." } ?: "No permission to access that path.")
            is SecurityException -> "Access denied" to
                message.ifBlank { "The operation was blocked by a security policy." }
            is IOException -> "I/O error" to
                message.ifBlank { "A read or write failed." }
            // Programmer error
            is NumberFormatException -> "Invalid number" to
                message.ifBlank { "A value that had to be a number was not one." }
            is IllegalArgumentException -> "Invalid value" to
                message.ifBlank { "One of the values supplied was rejected." }
            is IllegalStateException -> "Unexpected state" to
                message.ifBlank { "The operation was not possible in the current state." }
            is OutOfMemoryError -> "Out of memory" to
                "The app ran out of memory. A very large response or file is the usual cause."
            is StackOverflowError -> "Stack overflow" to
                "Something recursed without end — a template or script referring to itself is the usual cause."
            else -> humanizeTypeName(t) to message.ifBlank { t.javaClass.name }
        }
    }

    /** `SynapseParseException` → "Synapse parse", `BridgeException` → "Bridge". */
    private fun humanizeTypeName(t: Throwable): String {
        // simpleName is null for anonymous classes.
        val simple = t::class.simpleName ?: return "Unexpected error"
        // The suffixes are stripped in sequence, so "FooErrorException" becomes "Foo". A class
        // named just "Exception" trims to blank and falls back.
        val trimmed = simple.removeSuffix("Exception").removeSuffix("Error").removeSuffix("Throwable")
        if (trimmed.isBlank()) return "Unexpected error"
        // "HTTPClient" splits into HTTP and Client, giving "HTTP client". "Http2Frame" gives
        // "Http2 frame".
        val words = trimmed.split(camelCaseBoundary).filter { it.isNotBlank() }
        return if (words.isEmpty()) "Unexpected error" else words.first() + words.drop(1).joinToString("") { " " + it.lowercase() }
    }

    private val camelCaseBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")
}

/** A failure put into words: a short [title], a readable [message] and the raw [details], if any. */
data class MappedError(
    val title: String,
    val message: String,
    val details: String?,
)
