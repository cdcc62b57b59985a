package com.calrolin.engine

/**
 * Bytes read from a response body, capped at a size limit.
 *
 * @property bytes the data read.
 * @property truncated `true` if the body exceeded the limit and the remainder was discarded.
 */
class BoundedBody(
    val bytes: ByteArray,
    val truncated: Boolean,
)
