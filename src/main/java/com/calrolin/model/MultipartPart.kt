package com.calrolin.model

import kotlinx.serialization.Serializable

/**
 * A single part of a `multipart/form-data` request — a text field or a
 * file upload.
 *
 * Serialization contract:
 *   - `name`, `type`, `value`, the optional `filePath` / `fileName` /
 *     `contentType` and `enabled` are serialized. Values equal to their
 *     defaults are only written when the encoder is configured to encode
 *     defaults, so an enabled part is written without `enabled`.
 *   - `value` is the text-field value.
 *
 * Field order here defines the JSON key order (name, type, value,
 * filePath, fileName, contentType, enabled), since kotlinx serialization
 * emits properties in declaration order.
 */
@Serializable
data class MultipartPart(
    val name: String = "",
    val type: String = TYPE_TEXT,
    val value: String = "",
    val filePath: String? = null,
    val fileName: String? = null,
    val contentType: String? = null,
    val enabled: Boolean = true,
) {
    /** True when `type` is `file` (case-insensitive). */
    val isFile: Boolean get() = type.equals(TYPE_FILE, ignoreCase = true)

    /** A part with a non-blank `name` (and, for a file part, a `filePath`). */
    val isComplete: Boolean
        get() = name.isNotBlank() && (!isFile || !filePath.isNullOrBlank())

    /** Fully-blank row: no name, no value and no file path. */
    val isBlankRow: Boolean
        get() = name.isBlank() && value.isBlank() && filePath.isNullOrBlank()

    /**
     * The `type` property accepts any string, not just these two values; anything other than a
     * case-insensitive `file` counts as a non-file part.
     */
    companion object {
        // This is the default for `type`, so a text part may be encoded without a `type` key and
        // still decodes as `text`.
        const val TYPE_TEXT: String = "text"
        // Matched ignoring case, so "File" also makes `isFile` true and requires a non-blank
        // `filePath` for `isComplete`.
        const val TYPE_FILE: String = "file"
    }
}
