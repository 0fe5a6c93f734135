/*
 * Keeps a JSON checkpoint on disk for each download, recording the requests that replaced its
 * original request so the download can continue against a renewed source. save and compact rewrite
 * the checkpoint through write, while current and history read it back and delete removes it. All
 * public methods synchronize on the instance, so reads and rewrites never interleave. A checkpoint
 * is keyed by the original request's id and tagged with the original's cache namespace.
 */
package dev.zenrilia.flixquest_v2.downloads

import android.net.Uri
import android.util.AtomicFile
import androidx.media3.common.StreamKey
import androidx.media3.exoplayer.offline.DownloadRequest
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable download recovery checkpoints.
 *
 * Each checkpoint stores the renewed requests of an original download.
 * The current request is always the last element of the history. Updates use Android's [AtomicFile],
 * which either completes the replacement atomically or leaves the prior checkpoint
 * intact.
 */
internal class DownloadRecoveryState(private val directory: File) {
    /**
     * Replaces the last entry of the history with replacement; with no checkpoint the history is
     * [original], so the first save writes just [replacement].
     */
    @Synchronized fun save(original: DownloadRequest, replacement: DownloadRequest) {
        val history = history(original).drop(1).dropLast(1) + replacement
        write(original, history)
    }

    /**
     * Because history always begins with original, this falls back to the original request when
     * nothing usable was saved.
     */
    @Synchronized fun current(original: DownloadRequest): DownloadRequest? = history(original).lastOrNull()

    /** Reduces the checkpoint to its current request. */
    @Synchronized fun compact(original: DownloadRequest, current: DownloadRequest) = write(original, listOf(current))

    @Synchronized fun delete(id: String) {
        file(id).delete()
    }

    @Synchronized fun history(original: DownloadRequest): List<DownloadRequest> {
        val atomic = file(original.id)
        val root = try {
            // FileNotFoundException is caught before the general handler, so a missing file
            // returns [original] while any other read or parse failure becomes an IOException.
            JSONObject(atomic.openRead().bufferedReader().use { it.readText() })
        } catch (_: FileNotFoundException) {
            return listOf(original)
        } catch (exception: Exception) {
            throw IOException("The download recovery checkpoint could not be read.", exception)
        }
        // A checkpoint written under a different store namespace is treated as absent rather than
        // applied.
        if (root.optString("originalNamespace") != namespace(original)) {
            return listOf(original)
        }
        val encoded = root.getJSONArray("requests")
        // The original is always prepended to the decoded requests, and every decoded request
        // takes the original's id.
        return listOf(original) + (0 until encoded.length()).map { decode(original.id, encoded.getJSONObject(it)) }
    }

    private fun write(original: DownloadRequest, requests: List<DownloadRequest>) {
        val root = JSONObject()
        root.put("originalNamespace", namespace(original))
        root.put("requests", JSONArray(requests.map(::encode)))
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Could not create the download recovery directory.")
        }
        val atomic = file(original.id)
        val output = atomic.startWrite()
        try {
            output.write(root.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (exception: Exception) {
            atomic.failWrite(output)
            throw IOException("Could not save the renewed download.", exception)
        }
    }

    private fun file(id: String): AtomicFile {
        val alphabet = "0123456789abcdef"
        // The id is hex-encoded byte by byte so any id gives a plain file name, e.g. "a1" has
        // bytes 0x61 0x31 and maps to 6131.json; masking with 0xff turns a negative byte such as
        // -1 into 255, written "ff".
        val encoded = id.toByteArray(Charsets.UTF_8).joinToString("") {
            val value = it.toInt() and 0xff
            "${alphabet[value ushr 4]}${alphabet[value and 0x0f]}"
        }
        return AtomicFile(File(directory, "$encoded.json"))
    }

    private fun encode(request: DownloadRequest): JSONObject = JSONObject().apply {
        put("uri", request.uri.toString())
        // A null MIME type is stored as JSON null, which decode detects with isNull and restores
        // as null.
        put("mimeType", request.mimeType ?: JSONObject.NULL)
        // Each stream key is stored as a [period, group, track] array, read back in the same order
        // by decode.
        put("streamKeys", JSONArray(request.streamKeys.map { listOf(it.periodIndex, it.groupIndex, it.streamIndex) }))
        put("metadata", StreamDownloadStore.requestMetadata(request))
    }

    private fun decode(id: String, value: JSONObject): DownloadRequest {
        val keysJson = value.getJSONArray("streamKeys")
        return DownloadRequest.Builder(id, Uri.parse(value.getString("uri")))
            .setMimeType(if (value.isNull("mimeType")) null else value.getString("mimeType"))
            .setStreamKeys((0 until keysJson.length()).map { index ->
                val key = keysJson.getJSONArray(index)
                StreamKey(key.getInt(0), key.getInt(1), key.getInt(2))
            })
            .setData(value.getJSONObject("metadata").toString().toByteArray(Charsets.UTF_8))
            .build()
    }

    companion object {
        /** Download-store instance namespace stored in the request metadata. */
        fun namespace(request: DownloadRequest): String =
            StreamDownloadStore.requestMetadata(request).optString("cacheNamespace")

        /** Returns a new random download-store namespace. */
        fun newNamespace(): String = "fq:${UUID.randomUUID()}:"
    }
}
