/*
 * Tests DownloadCacheReuse against a real SimpleCache and a loopback HTTP origin. read() builds a
 * CacheDataSource whose cache keys come from a namespace. Its upstream, from
 * DownloadCacheReuse.upstream, may serve bytes already cached under earlier namespaces instead of
 * fetching them. The tests check that an earlier copy is reused only when it is verified, that
 * error documents are refused, and that ETag, length and SHA-256 metadata end up on the new key.
 */
package dev.zenrilia.flixquest_v2.downloads

import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.ContentMetadataMutations
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Content-metadata name under which the cache holds the hex SHA-256 of a complete body.
 */
private const val DIGEST = "custom_fq_sha256"

@RunWith(RobolectricTestRunner::class)
class DownloadCacheReuseTest {
    @get:Rule val folder = TemporaryFolder()
    private val database = StandaloneDatabaseProvider(RuntimeEnvironment.getApplication())
    /**
     * Lazy because the TemporaryFolder rule creates its root only once a test starts, and
     * newFolder fails before that.
     */
    private val cache by lazy { SimpleCache(folder.newFolder(), NoOpCacheEvictor(), database) }
    /**
     * Volatile because the server's handler thread reads body and headers while the test thread
     * swaps them in serve().
     */
    @Volatile private var body = ByteArray(0)
    @Volatile private var headers = mapOf<String, String>()
    /**
     * Port 0 picks a free port. Every path answers 200 with whatever body and headers are current.
     */
    private val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            // A length of -1 tells HttpServer to send no body, which is how the empty-body case is
            // served.
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * 3000 bytes cycling through 0..250. The reversed copy has the same length but different
     * content.
     */
    private val first = ByteArray(3000) { (it % 251).toByte() }
    private val second = first.reversedArray()
    /**
     * Bumped for each namespace so that every read uses cache keys no earlier read touched.
     */
    private var count = 0

    @After
    fun tearDown() {
        origin.stop(0)
        // The cache is released before the database that holds its index is closed.
        cache.release()
        database.close()
    }

    private val url get() = "http://127.0.0.1:${origin.address.port}/v.mp4"

    private fun serve(bytes: ByteArray, etag: String? = null, type: String = "video/mp4") {
        body = bytes
        headers = mapOf("Content-Type" to type) + listOfNotNull(etag?.let { "ETag" to it })
    }

    /**
     * previous lists the namespaces whose entries may be reused. limit reads only that many bytes,
     * leaving a partial entry behind.
     */
    private fun read(namespace: String, previous: List<String> = listOf(), limit: Int? = null): ByteArray {
        val upstream = DownloadCacheReuse.upstream(cache, namespace, previous, DefaultHttpDataSource.Factory())
        val source = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream)
            .setCacheKeyFactory(DownloadCacheReuse.keyFactory(namespace)).createDataSource()
        source.open(DataSpec(Uri.parse(url)))
        try {
            return limit?.let { DataSourceUtil.readExactly(source, it) } ?: DataSourceUtil.readToEnd(source)
        } finally {
            source.close()
        }
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Gives the empty string when no digest was stored for the key.
     */
    private fun digest(key: String) = cache.getContentMetadata(key).get(DIGEST, "")

    @Test
    fun verifiedEarlierCopyIsReused() {
        serve(first, "\"v1\"")
        assertArrayEquals(first, read("fq:1:"))
        // The origin now sends different bytes under the same strong ETag. The read still returns
        // first, so the bytes come from the fq:1: copy, and the fq:0: namespace, which holds
        // nothing, is passed over.
        serve(second, "\"v1\"")
        assertArrayEquals(first, read("fq:2:", listOf("fq:0:", "fq:1:")))
        // Reuse writes the strong ETag, the 3000-byte length and the digest onto the new
        // namespace's key.
        val metadata = cache.getContentMetadata("fq:2:" + url)
        assertEquals("\"v1\"", metadata.get("custom_fq_strong_etag", ""))
        assertEquals(3000L, metadata.get("custom_fq_resource_length", -1L))
        assertEquals(sha256(first), digest("fq:2:" + url))
    }

    @Test
    fun errorDocumentsRefusedJsonMediaKept() {
        val json = "application/json"
        // An HTML page after a newline, JSON after a byte-order mark and a space, and an empty
        // JSON body are each refused with the same message.
        for ((type, text) in listOf("text/html" to "\n<!doctype html>", json to "\uFEFF {\"e\":1}", json to "")) {
            serve(text.toByteArray(), type = type)
            val error = assertThrows(IOException::class.java) { read("fq:${count++}:") }
            assertEquals("The stream returned an error document instead of media.", error.message)
        }
        // A JSON content type alone is not refused: a body of a brace followed by binary bytes is
        // read in full and digested.
        val media = "{".toByteArray() + first
        serve(media, "\"j\"", json)
        assertArrayEquals(media, read("fq:a:"))
        assertEquals(sha256(media), digest("fq:a:" + url))
    }

    /**
     * Reads first under a fresh old namespace, possibly only limit bytes, and may overwrite its
     * stored digest. It then changes what the origin serves and reads under a new namespace that
     * may reuse the old one.
     */
    private fun reread(etag: String, next: String = etag, again: ByteArray = second, limit: Int? = null,
                       digest: String? = null): ByteArray {
        val (old, new) = "old$count:" to "new${count++}:"
        serve(first, etag)
        read(old, limit = limit)
        digest?.let { cache.applyContentMetadataMutations(old + url, ContentMetadataMutations().set(DIGEST, it)) }
        serve(again, next)
        return read(new, listOf(old))
    }

    @Test
    fun unverifiedCopiesAreNotReused() {
        // Each case breaks one check, so the origin's new bytes come back: a weak ETag, a changed
        // ETag, a length of 3001, a 100-byte partial copy, and a stored digest that does not match
        // the old bytes.
        assertArrayEquals(second, reread("W/\"v1\""))
        assertArrayEquals(second, reread("\"v1\"", "\"v2\""))
        assertArrayEquals(second + 1, reread("\"v1\"", again = second + 1))
        assertArrayEquals(second, reread("\"v1\"", limit = 100))
        assertArrayEquals(second, reread("\"v1\"", digest = sha256(second)))
    }
}
