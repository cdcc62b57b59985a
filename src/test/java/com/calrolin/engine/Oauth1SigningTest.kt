/*
 * Checks oauth1AuthorizationHeader against a published HMAC-SHA1 example. The timestamp and nonce
 * are fixed, so the signature is deterministic and the whole header can be compared as one string.
 */
package com.calrolin.engine

import com.calrolin.model.HttpMethod
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class Oauth1SigningTest {
    @Test
    fun `HMAC-SHA1 signature matches the OAuth Core 1_0 appendix A example`() {
        val creds = Oauth1Credentials(
            consumerKey = "dpx95u4j0o4d8s18", consumerSecret = "kd24iq12o263ja94",
            token = "nnpp935s01sl7vtp", tokenSecret = "pfsferu6ol9j7j98",
            signatureMethod = "HMAC-SHA1", realm = "http://photos.example.net/",
            callback = "", verifier = "", privateKey = "",
        )
        // The file parameter stays in the URL and size is passed as a query map. Neither appears
        // in the header, which carries only realm and the oauth_ parameters in a fixed order. The
        // signature inside it is percent-encoded (%2B, %2F, %3D).
        val header = oauth1AuthorizationHeader(
            creds, HttpMethod.GET, "http://photos.example.net/photos?file=vacation.jpg",
            queryParams = mapOf("size" to "original"), formParams = emptyList(),
            timestamp = "1191242096", nonce = "kllo9940pd9333jh",
        )
        assertEquals(
            "OAuth realm=\"http://photos.example.net/\", oauth_consumer_key=\"dpx95u4j0o4d8s18\", " +
                "oauth_token=\"nnpp935s01sl7vtp\", oauth_signature_method=\"HMAC-SHA1\", " +
                "oauth_timestamp=\"1191242096\", oauth_nonce=\"kllo9940pd9333jh\", oauth_version=\"1.0\", " +
                "oauth_signature=\"tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D\"",
            header,
        )
    }
}
