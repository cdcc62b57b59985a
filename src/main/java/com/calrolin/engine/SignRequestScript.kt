/*
 * Signs a payload with HMAC-SHA256 under a secret, returning standard Base64 text.
 */
package com.calrolin.engine

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SignRequestScript : Script {
    override val name: String = "sign()"

    override fun execute(params: Map<String, String>): String {
        // Positional keys "0" and "1" win over named ones; a missing payload signs "".
        val payload = params["0"] ?: params["payload"] ?: ""
        val secret = params["1"] ?: params["secret"] ?: ""
        
        // An empty or missing secret yields "" rather than a signature.
        if (secret.isEmpty()) return ""

        val mac = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(secretKey)
        val hmacData = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
        
        // Return Base64 encoded
        return Base64.getEncoder().encodeToString(hmacData)
    }
}
