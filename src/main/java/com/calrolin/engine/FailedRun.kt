/*
 * Pairs a failure message with its creation time in epoch milliseconds, unless a timestamp is
 * passed.
 */
package com.calrolin.engine

data class FailedRun(
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
)
