/*
 * Builds the cache key factory and the upstream DataSource.Factory for a namespaced SimpleCache,
 * where each created ValidatedDataSource wraps one network source. open() must run before read().
 * It opens the network, rejects HTML or JSON error bodies, and may switch reading to a verified
 * copy stored under an earlier namespace. read() serves any buffered probe bytes first, then bytes
 * from the chosen source, hashing everything it returns. close() clears the per-request state so
 * the instance can be opened again.
 */
package dev.zenrilia.flixquest_v2.downloads

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.ContentMetadataMutations
import androidx.media3.datasource.cache.SimpleCache
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

/**
 * Reuses cached media stored under the keys of earlier namespaces.
 *
 * Full GET responses with a strong ETag are matched against the same key suffix in the previous
 * namespaces by ETag, length and the SHA-256 digest of the cached bytes. On a match the cached copy
 * is read instead of the network. The ETag and length of each such response are recorded under its
 * key, and its digest once all of its bytes have been read.
 */
object DownloadCacheReuse {
  /**
   * These metadata names are written in open() and read() and compared against candidate keys in
   * earlier namespaces, so changing them means earlier entries never match.
   */
  private const val ETAG = "custom_fq_strong_etag"
  private const val LENGTH = "custom_fq_resource_length"
  private const val DIGEST = "custom_fq_sha256"
  /**
   * The error-document check in open() reads at most this many bytes from the network before
   * deciding.
   */
  private const val SNIFF_BYTES = 512

  fun keyFactory(namespace: String): CacheKeyFactory =
    CacheKeyFactory { spec: DataSpec ->
      val key = spec.key ?: spec.uri.toString()
      if (key.startsWith(namespace)) key else namespace + key
    }

  /**
   * Each created source gets its own network DataSource from the factory, while all of them share
   * the cache and namespace lists.
   */
  fun upstream(
    cache: SimpleCache,
    namespace: String,
    previous: List<String>,
    factory: DataSource.Factory,
  ): DataSource.Factory =
    DataSource.Factory {
      ValidatedDataSource(
        cache = cache,
        namespace = namespace,
        previous = previous,
        network = factory.createDataSource(),
      )
    }

  /**
   * Holds per-request state and is meant for one open, read and close sequence at a time.
   */
  class ValidatedDataSource(
    private val cache: SimpleCache,
    private val namespace: String,
    private val previous: List<String>,
    private val network: DataSource,
  ) : DataSource {
    private var spec: DataSpec? = null
    private var currentKey: String? = null
    private var cached: DataSource? = null
    private var digest: MessageDigest? = null
    /**
     * Set only for adoptable responses, and compared with readLength to know when the whole body
     * has been hashed.
     */
    private var expectedLength = C.LENGTH_UNSET.toLong()
    private var readLength = 0L
    /**
     * Bytes already taken from the network by peek() that read() must return before touching any
     * source again.
     */
    private var pending: ByteArray? = null
    private var pendingOffset = 0

    override fun addTransferListener(transferListener: TransferListener) =
      network.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
      try {
        spec = dataSpec
        val length = network.open(dataSpec)
        val type = header("Content-Type").orEmpty().lowercase(Locale.ROOT)
        // HTML or JSON bodies may be error pages served in place of media.
        if (type.contains("text/html") || type.contains("application/json")) {
          // The probe is consumed from the network stream, so a body that passes the check is kept
          // in pending and replayed by read().
          val probe = peek()
          if (looksLikeDocument(probe)) {
            throw IOException("The stream returned an error document instead of media.")
          }
          pending = probe
          pendingOffset = 0
        }
        // Only a quoted value counts as strong, so a weak W/"abc" fails because it starts with W.
        val etag =
          header("ETag")
            ?.takeIf { it.startsWith('"') && it.endsWith('"') }
        // Adoption needs a complete single body: known positive length, a request from byte 0 with
        // no length bound, no partial-content range, and no HLS or DASH manifest, whose text
        // changes between fetches.
        val adoptable =
          etag != null &&
            length > 0L &&
            dataSpec.position == 0L &&
            dataSpec.length == C.LENGTH_UNSET.toLong() &&
            header("Content-Range") == null &&
            !type.contains("mpegurl") &&
            !type.contains("dash+xml") &&
            dataSpec.uri.path?.let { path ->
              !path.endsWith(".m3u8", ignoreCase = true) &&
                !path.endsWith(".mpd", ignoreCase = true)
            }.orTrue()
        // This fallback gives the same key the factory from keyFactory builds when the spec
        // carries no key.
        val key = dataSpec.key ?: (namespace + dataSpec.uri)
        currentKey = key
        if (adoptable) {
          val suffix = key.removePrefix(namespace)
          // Earlier namespaces are tried newest first, assuming the list is oldest to newest, and
          // the first candidate that passes every check wins.
          val source =
            previous
              .asReversed()
              .map { it + suffix }
              .firstOrNull { candidate ->
                val metadata = cache.getContentMetadata(candidate)
                metadata.get(ETAG, "") == etag &&
                  (metadata.get(LENGTH, -1L) == length &&
                    ContentMetadata.getContentLength(metadata) == length) &&
                  cache.isCached(candidate, 0L, length) &&
                  verified(candidate, dataSpec, metadata.get(DIGEST, "") ?: "")
              }
          if (source != null) {
            cached =
              CacheDataSource(cache, null, FileDataSource(), null, 0, null).apply {
                open(dataSpec.buildUpon().setKey(source).build())
              }
            // The cached copy starts at byte 0, so the probe bytes, which also started at 0, must
            // be dropped or they would be returned twice.
            pending = null
            network.close()
          }
          // ETag and length are recorded up front, but the digest is recorded only in read() once
          // every byte has passed through.
          cache.applyContentMetadataMutations(
            key,
            ContentMetadataMutations()
              .set(ETAG, etag!!)
              .set(LENGTH, length),
          )
          digest = MessageDigest.getInstance("SHA-256")
          expectedLength = length
          readLength = 0L
        }
        return length
      } catch (exception: Exception) {
        close()
        throw exception
      }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      val bufferedBytes = pending
      val bytesRead =
        if (bufferedBytes != null) {
          // A read larger than what is left in the probe returns only the remaining probe bytes,
          // and later calls then go to the cached or network source.
          val count = minOf(length, bufferedBytes.size - pendingOffset)
          bufferedBytes.copyInto(buffer, offset, pendingOffset, pendingOffset + count)
          pendingOffset += count
          if (pendingOffset == bufferedBytes.size) {
            pending = null
          }
          count
        } else {
          (cached ?: network).read(buffer, offset, length)
        }
      val current = digest
      // The probe bytes pass through here too, so the digest covers the full body from byte 0.
      if (bytesRead > 0 && current != null) {
        current.update(buffer, offset, bytesRead)
        readLength += bytesRead
        // The digest is recorded only when the count reaches the length exactly; a body closed
        // early never records one, and verified() rejects candidates without one.
        if (readLength == expectedLength) {
          cache.applyContentMetadataMutations(
            checkNotNull(currentKey),
            ContentMetadataMutations().set(DIGEST, current.digest().hex()),
          )
          // Clearing the digest means it is stored once, and any later bytes are not hashed.
          digest = null
        }
      }
      return bytesRead
    }

    override fun getUri(): Uri? = spec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = network.responseHeaders

    override fun close() {
      // The nested finally blocks let the network source close and the fields reset even when
      // closing the cached copy throws.
      try {
        cached?.close()
      } finally {
        cached = null
        try {
          network.close()
        } finally {
          spec = null
          digest = null
          currentKey = null
          pending = null
        }
      }
    }

    private fun peek(): ByteArray {
      val buffer = ByteArray(SNIFF_BYTES)
      var length = 0
      // The loop keeps reading, since one network read may return fewer bytes than asked; a body
      // shorter than 512 bytes gives a shorter array.
      while (length < buffer.size) {
        val read = network.read(buffer, length, buffer.size - length)
        if (read == C.RESULT_END_OF_INPUT) break
        length += read
      }
      return buffer.copyOf(length)
    }

    private fun looksLikeDocument(bytes: ByteArray): Boolean {
      // ISO-8859-1 maps each byte to one char, so a UTF-8 byte order mark appears as these three
      // chars and can be stripped.
      val text =
        bytes.toString(Charsets.ISO_8859_1).removePrefix("\u00EF\u00BB\u00BF").trimStart()
      // An empty or whitespace-only body counts as a document.
      if (text.isEmpty()) return true
      if (text[0] !in "<{[") return false
      // Text that opens with a markup or JSON bracket and has no control bytes other than tab, CR
      // or LF is treated as an error page; one such byte marks it as binary media.
      return text.none { (it.code < 0x20 && it !in "\t\r\n") || it.code == 0x7F }
    }

    private fun header(name: String): String? =
      network.responseHeaders.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }
        ?.value
        ?.firstOrNull()

    private fun Boolean?.orTrue(): Boolean = this ?: true

    private fun verified(
      source: String,
      request: DataSpec,
      expected: String,
    ): Boolean {
      // A candidate whose earlier download never finished has no stored digest and is never
      // reused.
      if (expected.isEmpty()) return false
      val dataSource = CacheDataSource(cache, null, FileDataSource(), null, 0, null)
      try {
        dataSource.open(request.buildUpon().setKey(source).build())
        val digest = MessageDigest.getInstance("SHA-256")
        val block = ByteArray(64 * 1024)
        // An interrupted thread stops hashing and is reported as InterruptedException, while read
        // failures just reject the candidate.
        while (!Thread.currentThread().isInterrupted) {
          val read = dataSource.read(block, 0, block.size)
          if (read == C.RESULT_END_OF_INPUT) return digest.digest().hex() == expected
          digest.update(block, 0, read)
        }
        throw InterruptedException()
      } catch (exception: IOException) {
        return false
      } finally {
        dataSource.close()
      }
    }

    /**
     * Each byte becomes two lowercase hex digits, negative bytes included, so a SHA-256 digest
     * gives 64 characters.
     */
    private fun ByteArray.hex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
  }
}
