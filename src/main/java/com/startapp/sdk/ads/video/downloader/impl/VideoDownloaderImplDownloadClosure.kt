/*
 * Wraps one download task as a coroutine body that ignores its scope argument; sharing the mutex
 * keeps this run from overlapping the callback cancellation.
 */
package com.startapp.sdk.ads.video.downloader.impl

import com.startapp.sdk.internal.DownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

// Runs a single download task while holding the downloader's mutex.
internal class VideoDownloaderImplDownloadClosure(
    private val downloader: VideoDownloaderImpl,
    private val task: DownloadTask
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        downloader.mutex.withLock {
            // withLock releases the mutex even if runTask throws or the coroutine is cancelled.
            downloader.runTask(task)
        }
    }
}
