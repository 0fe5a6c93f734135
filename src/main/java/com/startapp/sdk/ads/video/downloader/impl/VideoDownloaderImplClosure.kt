package com.startapp.sdk.ads.video.downloader.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

// Runs the downloader's callback while holding the downloader's mutex.
internal class VideoDownloaderImplClosure(
    private val downloader: VideoDownloaderImpl
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        downloader.mutex.withLock {
            downloader.callback.cancel()
        }
    }
}
