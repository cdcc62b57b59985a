@file:JvmName("UpdateCheckerKt")

package com.calrolin.engine

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Where the manifest and the installers are hosted. */
const val DOWNLOADS_URL = "https://updates.example/downloads"

/**
 * The base URL update checks use: the `synapse.updates.url` system property, else the
 * `SYNAPSE_UPDATES_URL` environment variable, else [DOWNLOADS_URL]. Lets a stand-in server
 * (stubs/update_server.py) take the downloads site's place.
 */
val updatesBaseUrl: String
    get() = System.getProperty("synapse.updates.url") ?: System.getenv("SYNAPSE_UPDATES_URL") ?: DOWNLOADS_URL

/** The shared HTTP client for update checks. */
val updateHttpClient: OkHttpClient by lazy {
    // Built on first use; the timeouts stop a stalled server from hanging a check forever.
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
