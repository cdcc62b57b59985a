/*
 * Stores cookies in memory for OkHttp: a cookie with the same name, domain and path replaces the
 * stored one, and saving and loading each prune expired persistent cookies under one shared lock.
 */
package com.calrolin.engine

import java.util.LinkedHashMap

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** In-memory cookie jar. */
class CookieStore : CookieJar {
    private data class Key(val name: String, val domain: String, val path: String)

    private val lock = Any()
    private val cookies = LinkedHashMap<Key, Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        synchronized(lock) {
            for (cookie in cookies) {
                this.cookies[Key(cookie.name, cookie.domain, cookie.path)] = cookie
            }
            pruneExpired()
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(lock) {
        pruneExpired()
        // Builds a new list, so callers never iterate the live map outside the lock.
        cookies.values
            .filter { it.matches(url) }
            .sortedByDescending { it.path.length } // more specific paths first
    }

    /** All currently stored cookies. */
    fun snapshot(): List<Cookie> = synchronized(lock) { cookies.values.toList() }

    private fun pruneExpired() {
        val now = System.currentTimeMillis()
        // Session cookies are never pruned here, and a persistent cookie whose expiry equals now
        // already counts as expired.
        cookies.entries.removeAll { it.value.persistent && it.value.expiresAt <= now }
    }
}
