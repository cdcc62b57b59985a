/*
 * A round trip through SecretsStore. A value is written with one key file and must not appear as
 * plain text on disk. It is read back through a new store whose crypto uses the same key file. A
 * store on a different key file gets null.
 */
package com.calrolin.engine

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SecretsStoreTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a secret is stored encrypted and read back only with the same key`() {
        val space = File(dir, "space")
        val baseDir = File(dir, "secrets")
        val crypto = LocalSecretCrypto(File(dir, "secrets.key"))
        SecretsStore(crypto, baseDir).put(space, "API_TOKEN", "tok-12345")

        // single() fails unless put wrote exactly one file under baseDir.
        val onDisk = baseDir.listFiles()!!.single().readText()
        assertFalse("tok-12345" in onDisk)

        // A new LocalSecretCrypto on the same path still decrypts. The key therefore persists in
        // that file rather than in the object.
        val reopened = SecretsStore(LocalSecretCrypto(File(dir, "secrets.key")), baseDir)
        reopened.loadFor(space)
        assertEquals("tok-12345", reopened.get("API_TOKEN"))

        // Sealed with another key, the value is dropped rather than misread.
        val otherKey = SecretsStore(LocalSecretCrypto(File(dir, "other.key")), baseDir)
        otherKey.loadFor(space)
        assertNull(otherKey.get("API_TOKEN"))
    }
}
