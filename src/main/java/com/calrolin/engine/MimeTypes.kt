/*
 * Maps file names and files to MIME type strings through a fixed extension table, falling back to
 * a generic binary type. The name-based guess reads only the text after the last dot, so a name
 * with no dot matches nothing in the table and gets the fallback. The File-based guess also asks
 * the platform's content-type probe, treating any exception or null it returns as unknown.
 */
package com.calrolin.engine

import java.io.File
import java.nio.file.Files

/**
 * A small, dependency-free MIME type guesser. A deliberate subset, not an IANA
 * registry - extend [byExtension] as needed.
 */
object MimeTypes {
  /**
   * Returned whenever neither the table nor the probe yields a type.
   */
  const val DEFAULT = "application/octet-stream"

  /**
   * Keys are lowercase and both guesses lowercase the extension first, so "Photo.JPG" resolves to
   * image/jpeg; new keys must stay lowercase to be found.
   */
  private val byExtension = mapOf(
    "txt" to "text/plain",
    "csv" to "text/csv",
    "md" to "text/markdown",
    "html" to "text/html",
    "htm" to "text/html",
    "css" to "text/css",
    "js" to "application/javascript",
    "json" to "application/json",
    "xml" to "application/xml",
    "yaml" to "application/yaml",
    "yml" to "application/yaml",
    "pdf" to "application/pdf",
    "png" to "image/png",
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "gif" to "image/gif",
    "webp" to "image/webp",
    "svg" to "image/svg+xml",
    "bmp" to "image/bmp",
    "ico" to "image/x-icon",
    "heic" to "image/heic",
    "mp3" to "audio/mpeg",
    "wav" to "audio/wav",
    "ogg" to "audio/ogg",
    "mp4" to "video/mp4",
    "mov" to "video/quicktime",
    "webm" to "video/webm",
    "zip" to "application/zip",
    "gz" to "application/gzip",
    "tar" to "application/x-tar",
    "7z" to "application/x-7z-compressed",
    "doc" to "application/msword",
    "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "xls" to "application/vnd.ms-excel",
    "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "ppt" to "application/vnd.ms-powerpoint",
    "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
  )

  /** The MIME type for [fileName], by extension; [DEFAULT] when unknown. */
  fun guess(fileName: String): String =
    byExtension[fileName.substringAfterLast('.', "").lowercase()] ?: DEFAULT

  /** By extension first, then the platform's content-type probe, then [DEFAULT]. */
  fun guess(file: File): String =
    byExtension[file.extension.lowercase()]
      ?: runCatching { Files.probeContentType(file.toPath()) }.getOrNull()
      ?: DEFAULT
}
