/*
 * Coroutine body that suspends until the shared deferred is completed elsewhere; its scope
 * argument is unused.
 */
package com.startapp.sdk.ads.video.downloader.impl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the network wait is resumed.
internal class VideoDownloaderImplWaitForNetworkClosure2(
    private val resumed: CompletableDeferred<Unit>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Returns at once if already completed, and rethrows if it was completed exceptionally.
        resumed.await()
    }
}
