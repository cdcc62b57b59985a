/*
 * Checks pkcePair. The challenge must equal the unpadded base64url SHA-256 of the verifier's ASCII
 * bytes, and the verifier must keep the allowed length and alphabet.
 */
package com.calrolin.engine

import java.security.MessageDigest
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class PkceTest {
    @Test
    fun `the PKCE challenge is the unpadded base64url SHA-256 of the verifier`() {
        val (verifier, challenge) = pkcePair()
        val sha = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(sha), challenge)
        // RFC 7636 wants 43..128 characters from the unreserved set.
        assertTrue(verifier.length in 43..128 && verifier.all { it.isLetterOrDigit() || it in "-._~" })
    }
}
