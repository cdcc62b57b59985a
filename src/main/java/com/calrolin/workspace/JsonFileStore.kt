package com.calrolin.workspace

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Generic JSON file reader/writer for a [File] holding a serializable value. */
class JsonFileStore<T>(val file: File, private val serializer: KSerializer<T>) {
    fun load(): T? {
        if (!file.exists()) return null
        return try {
            // An unreadable or malformed file yields null, just like a missing file.
            json.decodeFromString(serializer, file.readText())
        } catch (_: Exception) {
            null
        }
    }

    fun save(value: T) {
        file.parentFile?.mkdirs()
        // The temp file sits beside the target so the move stays on the same filesystem.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(serializer, value))
        // Write to a temp file first, then replace atomically where the filesystem allows it.
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    fun delete() {
        file.delete()
    }

}

private val json = Json {
    prettyPrint = true
    // Fields the current type does not declare are ignored on load.
    ignoreUnknownKeys = true
}
