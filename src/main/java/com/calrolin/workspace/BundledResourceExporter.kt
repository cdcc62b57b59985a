package com.calrolin.workspace

import java.io.File
import java.io.FileOutputStream
import java.text.Normalizer

/**
 * Copies a bundled classpath tree (listed by its `index.txt`) into a filesystem directory, preserving file contents.
 *
 * @param resourceRoot the classpath root, e.g. "sample-spaces".
 */
open class BundledResourceExporter(private val resourceRoot: String) {
    val indexFile get() = "$resourceRoot/index.txt"

    /** Copies the bundle into [targetDir] and returns [targetDir], or null if the bundle is absent. */
    fun export(targetDir: File): File? {
        val loader = Thread.currentThread().contextClassLoader
        // A missing index means the bundle is absent and yields null. Index lines are trimmed and
        // blank lines ignored.
        val index = loader.getResourceAsStream(indexFile)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readLines() }
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?: return null

        index.forEach { path ->
            // Try the raw path first, then its NFD and NFC normalized forms; entries not found are skipped.
            val stream = run {
                loader.getResourceAsStream("$resourceRoot/$path")
                    ?: loader.getResourceAsStream(
                        Normalizer.normalize("$resourceRoot/$path", Normalizer.Form.NFD)
                    )
                    ?: loader.getResourceAsStream(
                        Normalizer.normalize("$resourceRoot/$path", Normalizer.Form.NFC)
                    )
            } ?: return@forEach
            // Each path is resolved under targetDir, and missing parent directories are created.
            // An existing file is overwritten.
            val destination = File(targetDir, path).apply {
                parentFile.mkdirs()
                stream.use { input -> FileOutputStream(this).use { output -> input.copyTo(output) } }
            }
            // Called only for entries whose resource was found and copied.
            afterCopy(destination)
        }
        return targetDir
    }

    /** Hook invoked after each file is written. No-op by default. */
    protected open fun afterCopy(file: File) {}
}
