/*
 * Seals and opens secret strings with one AES-GCM key that lives in a file and is loaded or
 * created on first use. encrypt and decryptOrNull share that lazily built key and a single random
 * source.
 */
package com.calrolin.engine

import com.calrolin.workspace.AppData
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * At-rest encryption of secret values with AES-GCM. The 256-bit key is made on first use and kept
 * in [keyFile], by default `AppData/secrets.key`. A token is Base64 of the 12-byte IV followed by
 * the ciphertext and its tag.
 */
class LocalSecretCrypto(private val keyFile: File = File(AppData.directory(), "secrets.key")) {

    /**
     * Built on the first encrypt or decrypt; if building throws, encrypt throws and decryptOrNull
     * returns null, and the next call tries again.
     */
    private val key: SecretKey by lazy {
        if (keyFile.exists()) {
            SecretKeySpec(Base64.getDecoder().decode(keyFile.readText().trim()), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                keyFile.parentFile?.mkdirs()
                keyFile.writeText(Base64.getEncoder().encodeToString(it.encoded))
            }
        }
    }

    fun encrypt(plain: String): String {
        // A fresh random IV per call, so sealing the same text twice gives different tokens; "abc"
        // makes 12 + 3 + 16 bytes, 44 Base64 characters.
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** The plain text of [token], or null when it is malformed or was sealed with another key. */
    fun decryptOrNull(token: String): String? = runCatching {
        // Bad Base64, a token under 12 bytes or a failed tag check each throw inside runCatching
        // and so yield null.
        val bytes = Base64.getDecoder().decode(token)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }.getOrNull()

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        val random = SecureRandom()
    }
}
