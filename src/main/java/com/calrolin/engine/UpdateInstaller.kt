package com.calrolin.engine

/** A downloadable installer for this platform. [url] sits on our own domain. */
data class UpdateInstaller(
    val url: String,
    val fileName: String,
    val sha256: String,
)
