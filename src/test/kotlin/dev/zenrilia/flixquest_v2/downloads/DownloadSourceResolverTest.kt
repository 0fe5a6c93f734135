/*
 * Tests DownloadSourceResolver.resolve, which renews a download's stream link by asking the
 * provider API again using the source metadata stored in the request's data. A local
 * ProviderApiServer answers from its catalogue. request() builds metadata for a 1080p HLS movie
 * 550 from vixsrc on server Vix, and edit can change it. resolve gives a map with url, headers, id
 * and cacheNamespace. Every refusal is an IOException whose message the tests compare.
 */
package dev.zenrilia.flixquest_v2.downloads

import android.net.Uri
import androidx.media3.exoplayer.offline.DownloadRequest
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import providerapi.ProviderApiServer

@RunWith(RobolectricTestRunner::class)
class DownloadSourceResolverTest {
    /**
     * Reads the default catalogue, listens on a free loopback port, and is closed after each test.
     */
    private val api = ProviderApiServer()

    @After
    fun stop() = api.close()

    private fun request(
        provider: String = "vixsrc", quality: String = "1080p", server: String = "Vix", format: String = "hls",
        contentId: Int = 550, edit: JSONObject.() -> Unit = {},
    ): DownloadRequest {
        // Version 1 source metadata pointing at the local server.
        val source = JSONObject().put("version", 1).put("providerId", provider).put("quality", quality)
            .put("server", server).put("apiBaseUrl", api.baseUrl)
        val metadata = JSONObject().put("contentId", contentId).put("mediaType", "movie").put("format", format)
            .put("cacheNamespace", "fq:1:").put("selectedTracks", JSONArray()).put("source", source).apply(edit)
        return DownloadRequest.Builder("d1", Uri.EMPTY).setData(metadata.toString().toByteArray()).build()
    }

    private fun resolve(request: DownloadRequest) = DownloadSourceResolver().resolve(request)

    private fun refusal(request: DownloadRequest) = assertThrows(IOException::class.java) { resolve(request) }.message

    @Test
    fun renewsMovieAndEpisodeLinks() {
        // Asked for 720p, it yields the CDN link and its referer header. The id and cache
        // namespace are copied from the request.
        val movie = resolve(request(quality = "720p"))
        assertEquals("https://cdn.example/550.m3u8", movie["url"])
        assertEquals(mapOf("referer" to "https://cdn.example/"), movie["headers"])
        assertEquals(listOf("d1", "fq:1:"), listOf(movie["id"], movie["cacheNamespace"]))
        // An episode needs season and episode numbers. A base URL that already ends in /api/v2/
        // still resolves.
        val episode = resolve(request(contentId = 1399) {
            put("mediaType", "episode").put("seasonNumber", 1).put("episodeNumber", 2)
            getJSONObject("source").put("apiBaseUrl", api.baseUrl + "/api/v2/")
        })
        assertEquals("https://stream.vixsrc.to/tv/1399/1/2.m3u8", episode["url"])
        assertEquals("https://vixsrc.to/", (episode["headers"] as Map<*, *>)["referer"])
    }

    @Test
    fun retriesWithoutFullCollection() {
        // For this provider the renewal succeeds, and the answer lacking headers gives an empty
        // map.
        val renewed = resolve(request(provider = "lite", quality = "720p", server = "Lite", format = "dash"))
        assertEquals("https://cdn.example/lite.mpd", renewed["url"])
        assertEquals(mapOf<String, String>(), renewed["headers"])
    }

    @Test
    fun refusesWrongOrUnclearAnswers() {
        val unavailable = "The original server and quality are unavailable or ambiguous. Retry later."
        val provider = "Could not renew the original download provider. Retry later."
        // Each request here differs from a valid one in one or two fields, and each gets a
        // different refusal. The HTTP status from the API is carried into the last message.
        assertEquals(provider, refusal(request(provider = "mirror")))
        assertEquals("The renewed source does not match the original title.", refusal(request(contentId = 603)))
        assertEquals(unavailable, refusal(request(format = "dash")))
        assertEquals(unavailable, refusal(request(quality = "360p", server = "Mirror")))
        val ftp = request(quality = "480p", server = "Mirror", format = "progressive")
        assertEquals("Invalid renewed download URL.", refusal(ftp))
        assertEquals("Download provider is unavailable (HTTP 404). Retry later.", refusal(request(provider = "none")))
    }

    @Test
    fun refusesIncompleteMetadata() {
        // Each edit breaks one part of an otherwise valid request: no source, an unknown version,
        // a file: API URL, or an episode without an episode number.
        listOf<Pair<String, JSONObject.() -> Unit>>(
            "Download source metadata is unavailable." to { remove("source") },
            "Download recovery metadata is incomplete." to { getJSONObject("source").put("version", 2) },
            "Invalid download API URL." to { getJSONObject("source").put("apiBaseUrl", "file:///api") },
            "Download episode metadata is incomplete." to { put("mediaType", "episode").put("seasonNumber", 1) },
        ).forEach { (message, edit) -> assertEquals(message, refusal(request(edit = edit))) }
    }
}
