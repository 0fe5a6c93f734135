/*
 * Tests DownloadExpiry.isExpired, which judges from an HTTP error whether a download link has
 * expired. error() builds an InvalidResponseCodeException from a status code, a response body and
 * the request's query. token() builds a three-part base64url token whose middle part carries exp.
 * The cases cover expiry words in the body, expiry times in the URL, which status codes count, and
 * errors without a response.
 */
package dev.zenrilia.flixquest_v2.downloads

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import java.io.IOException
import java.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadExpiryTest {
    /**
     * Epoch seconds one hour ago. future is one hour ahead.
     */
    private val past = System.currentTimeMillis() / 1000 - 3600
    private val future = past + 7200

    private fun error(code: Int, body: String = "", query: String = "") = InvalidResponseCodeException(
        code, null, null, mapOf(), DataSpec(Uri.parse("https://cdn.example/v?$query")), body.toByteArray(),
    )

    private fun expired(code: Int, body: String = "", query: String = "") =
        DownloadExpiry.isExpired(error(code, body, query))

    /**
     * Header "{}", a payload holding exp, and "sig", each base64url-encoded without padding and
     * joined by dots.
     */
    private fun token(exp: Long) = listOf("{}", "{\"exp\":$exp}", "sig")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    @Test
    fun wrappedExpiredLinkIsRecognised() {
        // The HTTP error is found even when it is wrapped as the cause of another IOException.
        assertTrue(DownloadExpiry.isExpired(IOException(error(403, "Signed URL expired"))))
    }

    @Test
    fun expiryWordsInBody() {
        assertTrue(expired(404, "error=Token_Expired"))
        assertTrue(expired(400, "<Code>ExpiredToken</Code>"))
        // Negated text, a 500 status and "expired" inside a longer word are not treated as expiry.
        // Neither is a plain IOException with no response.
        assertFalse(expired(403, "The token is NOT expired"))
        assertFalse(expired(500, "expired"))
        assertFalse(expired(403, "unexpiredlink"))
        assertFalse(DownloadExpiry.isExpired(IOException("expired")))
    }

    @Test
    fun expiryTimesInUrl() {
        assertTrue(expired(403, query = "expires=$past"))
        assertTrue(expired(410, query = "Expires=$past"))
        assertTrue(expired(401, query = "exp=$past"))
        assertTrue(expired(403, query = "token=${token(past)}"))
        assertFalse(expired(403, query = "expires=$future"))
        assertFalse(expired(403, query = "token=${token(future)}"))
        // A token that does not decode is ignored rather than failing.
        assertFalse(expired(403, query = "token=not.a-token"))
        // The same past expiry that counts on 401, 403 and 410 is not counted on a 404, though a
        // 404 body with expiry words is.
        assertFalse(expired(404, query = "expires=$past"))
        assertFalse(expired(403))
    }
}
