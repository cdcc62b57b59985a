/*
 * Encodes one script parameter as standard Base64 over its UTF-8 bytes.
 */
package com.calrolin.engine

import java.util.Base64

/**
 * `base64(value)` — encodes text as standard Base64.
 */
class Base64EncodeScript : Script {

    override val name = "base64()"

    override fun execute(params: Map<String, String>): String {
        // Positional "0" wins over "value"; with neither, empty text is encoded.
        val value = params["0"] ?: params["value"] ?: ""
        return Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))
    }
}
