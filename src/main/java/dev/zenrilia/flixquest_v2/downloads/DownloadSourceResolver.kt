/*
 * Fetches a fresh stream link for a download from the provider API recorded in its metadata,
 * insisting on the same provider, title, server, quality and format as the original. resolve
 * validates the metadata with checkSource and queries the API through getJson. It first asks for
 * the full stream collection and retries without it when the provider reports it cannot supply
 * one. It then filters the returned links down to exactly one match and returns the original
 * metadata as a plain map from jsonMap, with id, url and headers replaced.
 */
package dev.zenrilia.flixquest_v2.downloads

import android.net.Uri
import androidx.media3.exoplayer.offline.DownloadRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Resolves a persisted original source selection through the existing provider API. */
internal class DownloadSourceResolver {
    fun resolve(request: DownloadRequest): Map<String, Any?> {
        val metadata = StreamDownloadStore.requestMetadata(request)
        val source = metadata.optJSONObject("source") ?: throw IOException("Download source metadata is unavailable.")
        checkSource(source, metadata)

        val parameters = mutableMapOf(
            "provider" to source.getString("providerId"),
            "tmdbId" to metadata.getInt("contentId").toString(),
        )
        val isEpisode = metadata.getString("mediaType") == "episode"
        if (isEpisode) {
            parameters["season"] = metadata.getInt("seasonNumber").toString()
            parameters["episode"] = metadata.getInt("episodeNumber").toString()
        }
        val path = if (metadata.getString("mediaType") == "movie") "/stream-movie" else "/stream-tv"
        val api = source.getString("apiBaseUrl").trim().trimEnd('/').let {
            if (it.endsWith("/api/v2")) it else "$it/api/v2"
        }

        // Query parameters are provider and tmdbId, plus season and episode for episodes, and
        // full=true on the first attempt only.
        fun fetch(full: Boolean): JSONObject {
            val uri = Uri.parse("$api$path").buildUpon().also { builder ->
                parameters.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
                if (full) builder.appendQueryParameter("full", "true")
            }.build()
            return getJson(uri.toString())
        }

        var response = fetch(full = true)
        if (!response.optBoolean("success") && response.optString("error").contains("full stream collection", ignoreCase = true)) {
            // Retry without full mode when the provider cannot return the full stream collection.
            response = fetch(full = false)
        }
        // A response served by a different provider is rejected, not used as a substitute.
        if (!response.optBoolean("success") || response.optString("provider") != source.getString("providerId")) {
            throw IOException("Could not renew the original download provider. Retry later.")
        }
        // The title check runs only when the response includes a media object, and episodes are
        // expected to carry type "show".
        response.optJSONObject("media")?.let { media ->
            val expectedType = if (metadata.getString("mediaType") == "movie") "movie" else "show"
            if (media.optString("tmdbId") != metadata.getInt("contentId").toString() ||
                media.optString("type") != expectedType) {
                throw IOException("The renewed source does not match the original title.")
            }
        }
        val expectedFormat = metadata.getString("format")
        val links = response.optJSONArray("links") ?: throw IOException("The original download source is unavailable.")
        // Links without a quality compare as "unknown quality", and a missing server reads as an
        // empty string on both sides, so it matches a source that recorded none.
        val matches = (0 until links.length()).mapNotNull { links.optJSONObject(it) }.filter { link ->
            link.optString("quality", "unknown quality") == source.getString("quality") &&
                link.optString("server") == source.optString("server") &&
                link.linkFormat() == expectedFormat &&
                link.optString("url").isNotBlank()
        }.distinctBy { jsonMap(it) }
        // Duplicates were collapsed by comparing converted maps, so content-equal entries count as
        // one; zero matches or several distinct matches both fail.
        if (matches.size != 1) {
            // A quality-only match is never accepted: the original provider/server must exist.
            throw IOException("The original server and quality are unavailable or ambiguous. Retry later.")
        }
        val selected = matches.single()
        val uri = Uri.parse(selected.getString("url"))
        if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank()) {
            throw IOException("Invalid renewed download URL.")
        }
        // Headers supplied with the link take precedence; when they are absent or empty,
        // defaultHeaders supplies browser-like headers for one built-in host family and none
        // otherwise.
        val headers = selected.optJSONObject("headers")?.let(::jsonMap)
            ?.takeIf { it.isNotEmpty() }
            ?: defaultHeaders(uri)
        // Because later entries win in a map +, id, url and headers override any same-named
        // metadata keys.
        return jsonMap(metadata) + mapOf("id" to request.id, "url" to uri.toString(), "headers" to headers)
    }

    private fun checkSource(source: JSONObject, metadata: JSONObject) {
        // Only version-1 sources with one of the listed formats and media types can be recovered.
        if (source.optInt("version") != 1 || source.optString("providerId").isBlank() ||
            source.optString("quality").isBlank() || metadata.optInt("contentId") <= 0 ||
            metadata.optString("cacheNamespace").isBlank() || metadata.optJSONArray("selectedTracks") == null ||
            metadata.optString("format") !in listOf("hls", "dash", "progressive") ||
            metadata.optString("mediaType") !in listOf("movie", "episode")) {
            throw IOException("Download recovery metadata is incomplete.")
        }
        val base = Uri.parse(source.optString("apiBaseUrl"))
        if (base.scheme !in listOf("http", "https") || base.host.isNullOrBlank()) {
            throw IOException("Invalid download API URL.")
        }
        // Season 0 is accepted while episode numbers must be at least 1; a missing season or
        // episode reads as -1 and fails.
        if (metadata.optString("mediaType") == "episode" &&
            (metadata.optInt("seasonNumber", -1) < 0 || metadata.optInt("episodeNumber", -1) <= 0)) {
            throw IOException("Download episode metadata is incomplete.")
        }
    }

    /**
     * Explicit flags take precedence over the URL; a URL containing both .mpd and .m3u8 counts as
     * dash because that check comes first, and anything unmarked is progressive.
     */
    private fun JSONObject.linkFormat(): String = when {
        optBoolean("isM3U8") -> "hls"
        optBoolean("isDASH") -> "dash"
        optString("url").lowercase().contains(".mpd") -> "dash"
        optString("url").lowercase().contains(".m3u8") -> "hls"
        else -> "progressive"
    }

    private fun getJson(url: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Accept", "application/json")
            val responseCode = connection.responseCode
            // A null stream becomes an empty string, which fails JSON parsing and is reported with
            // the HTTP status.
            val text = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try {
                JSONObject(text)
            } catch (_: Exception) {
                throw IOException("Download provider returned an invalid response (HTTP $responseCode).")
            }
            // A non-2xx response carrying the full-stream-collection error is passed on to the caller.
            if (responseCode !in 200..299 &&
                !json.optString("error").contains("full stream collection", ignoreCase = true)) {
                throw IOException("Download provider is unavailable (HTTP $responseCode). Retry later.")
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    private fun defaultHeaders(manifest: Uri): Map<String, String> = if (manifest.host == "vixsrc.to" ||
        manifest.host?.endsWith(".vixsrc.to") == true) {
        mapOf(
            "accept" to "*/*",
            "origin" to "https://vixsrc.to",
            "referer" to "https://vixsrc.to/",
            "user-agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36",
        )
    } else {
        emptyMap()
    }

    companion object {
        /**
         * Converts a JSONObject into nested Kotlin maps and lists, turning JSON null into null at
         * every level, so results compare by content and can be passed on as plain values.
         */
        fun jsonMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith {
            val item = json[it]
            if (item == JSONObject.NULL) null else item
        }.mapValues { (_, item) -> item.jsonValue() }

        private fun Any?.jsonValue(): Any? = when (this) {
            is JSONObject -> jsonMap(this)
            is JSONArray -> (0 until length()).map { this[it].jsonValue() }
            JSONObject.NULL -> null
            else -> this
        }
    }
}
