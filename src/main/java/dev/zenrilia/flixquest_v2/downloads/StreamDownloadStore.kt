/*
 * The download store's view of a request: its metadata is the JSON object kept as the request's
 * data, which DownloadRecoveryState writes and DownloadSourceResolver reads.
 */
package dev.zenrilia.flixquest_v2.downloads

import androidx.media3.exoplayer.offline.DownloadRequest
import org.json.JSONObject

internal object StreamDownloadStore {
    fun requestMetadata(request: DownloadRequest): JSONObject = JSONObject(request.data.toString(Charsets.UTF_8))
}
