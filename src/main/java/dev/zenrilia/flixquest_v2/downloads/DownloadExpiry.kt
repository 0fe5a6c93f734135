/*
 * Decides whether a failed download reflects an expired signed URL. It first looks for an HTTP
 * status error anywhere in the cause chain. It then checks the response body for expiry words, and
 * for 401, 403 and 410 it also checks expiry timestamps carried in the request URL.
 */
package dev.zenrilia.flixquest_v2.downloads

import android.util.Base64
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import java.io.IOException
import org.json.JSONObject

/** Detects HTTP errors that indicate an expired download URL. */
object DownloadExpiry {
  fun isExpired(error: IOException): Boolean {
    // Walking the cause chain finds a status error even when other exceptions wrap it.
    val response =
      generateSequence<Throwable>(error) { it.cause }
        .filterIsInstance<InvalidResponseCodeException>()
        .firstOrNull() ?: return false
    if (response.responseCode !in listOf(400, 401, 403, 404, 410)) return false
    // Only the first 4096 decoded characters are scanned, lowercased, so the word patterns match
    // regardless of case.
    val body = response.responseBody.toString(Charsets.UTF_8).take(4096).lowercase()
    // Bodies that say the token is "not expired" are not treated as expiry.
    val expiredBody = Regex("\\bexpired\\b|\\btoken_expired\\b|\\bexpiredtoken\\b|\\brequestexpired\\b")
    if (expiredBody.containsMatchIn(body) && !Regex("\\bnot\\s+expired\\b").containsMatchIn(body)) {
      return true
    }
    // For 401/403/410, only an already elapsed expiry time in the URL's query
    // parameters or token is treated as expiry.
    if (response.responseCode !in listOf(401, 403, 410)) return false
    val uri = response.dataSpec.uri
    val now = System.currentTimeMillis() / 1_000
    val knownExpiry =
      listOf("expires", "Expires", "exp").any { parameter ->
        uri.getQueryParameter(parameter)?.toLongOrNull()?.let { it in 1..now } == true
      } ||
        uri.getQueryParameter("token")?.let { token ->
          try {
            // Only a three-part token is decoded; an exp claim that is missing defaults to
            // Long.MAX_VALUE, which is never in range, and any decoding or JSON failure yields
            // false.
            token.split('.').let { parts ->
              if (parts.size != 3) return@let false
              val claims =
                JSONObject(
                  Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
                    .toString(Charsets.UTF_8),
                )
              claims.optLong("exp", Long.MAX_VALUE) in 1..now
            }
          } catch (exception: Exception) {
            false
          }
        } == true
    return knownExpiry
  }
}
