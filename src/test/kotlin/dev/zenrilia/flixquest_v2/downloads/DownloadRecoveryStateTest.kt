/*
 * Tests DownloadRecoveryState, which keeps a per-download checkpoint on disk of the renewed
 * request that replaces the original. current gives the latest request, or the original when
 * nothing is saved. history gives the original plus the saved one. compact and delete rewrite and
 * remove the checkpoint. A checkpoint counts only for a request with the same cacheNamespace.
 */
package dev.zenrilia.flixquest_v2.downloads

import android.net.Uri
import androidx.media3.common.StreamKey
import androidx.media3.exoplayer.offline.DownloadRequest
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadRecoveryStateTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * A fresh namespace is written into each request's data, which ties checkpoints to it.
     */
    private val namespace = DownloadRecoveryState.newNamespace()

    /**
     * All requests share the id movie/550 and differ only in URI, MIME type, stream keys and
     * namespace.
     */
    private fun request(uri: String, ns: String = namespace, mime: String? = null, vararg keys: StreamKey) =
        DownloadRequest.Builder("movie/550", Uri.parse(uri)).setMimeType(mime).setStreamKeys(keys.toList())
            .setData(JSONObject().put("cacheNamespace", ns).put("url", uri).toString().toByteArray()).build()

    @Test
    fun savesCompactsAndDeletesCheckpoint() {
        val directory = File(folder.root, "recovery")
        val state = DownloadRecoveryState(directory)
        val original = request("https://a.example/1", mime = "application/x-mpegURL")
        val renewed = request("https://b.example/2", keys = arrayOf(StreamKey(0, 1, 2)))
        val later = request("https://c.example/3", mime = "application/dash+xml")
        assertEquals(original, state.current(original))
        state.save(original, renewed)
        // A new instance over the same directory sees the save, so the checkpoint is on disk.
        assertEquals(listOf(original, renewed), DownloadRecoveryState(directory).history(original))
        state.save(original, later)
        // A second save replaces the first, so history stays at two entries.
        assertEquals(listOf(original, later), state.history(original))
        state.compact(original, renewed)
        assertEquals(listOf(original, renewed), state.history(original))
        state.delete(original.id)
        // Deleting by id leaves only the original.
        assertEquals(listOf(original), state.history(original))
    }

    @Test
    fun foreignOrCorruptCheckpoint() {
        val state = DownloadRecoveryState(folder.root)
        val original = request("https://a.example/1")
        state.save(original, request("https://b.example/2"))
        val other = request("https://a.example/1", ns = DownloadRecoveryState.newNamespace())
        // Same id and URI but another namespace, so the stored checkpoint is ignored.
        assertEquals(listOf(other), state.history(other))
        // A checkpoint that will not parse makes current throw instead of falling back to the
        // original.
        folder.root.listFiles()!!.forEach { it.writeText("{") }
        assertThrows(IOException::class.java) { state.current(original) }
    }
}
