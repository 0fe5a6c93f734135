package dev.zenrilia.flixquest_v2.downloads

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.os.SystemClock
import androidx.media3.exoplayer.offline.Download

/**
 * Keeps the CPU awake and Wi-Fi at high performance while downloads run. The caller passes the
 * current download list to update(), and shouldHold() decides whether to acquire or release the
 * locks. Both locks are not reference-counted, so one release undoes any number of acquires.
 */
class DownloadPowerLocks(context: Context) {
    companion object {
        private const val WAKE_LOCK_TIMEOUT_MS = 15L * 60L * 1000L
        private const val RENEW_INTERVAL_MS = 60L * 1000L

        /**
         * Returns true only when not paused, activeCount is above zero and at least one download is
         * in the downloading state; for example, one downloading item with activeCount 1 and paused
         * false holds the locks.
         */
        fun shouldHold(
            downloads: List<Download>,
            activeCount: Int,
            paused: Boolean,
        ): Boolean =
            !paused &&
                activeCount > 0 &&
                downloads.any { it.state == Download.STATE_DOWNLOADING }
    }

    /**
     * Either lock is null when its system service is unavailable, and every use below tolerates
     * that.
     */
    private val wakeLock: PowerManager.WakeLock? =
        (context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlixQuest:downloads")
            ?.apply { setReferenceCounted(false) }
    private val wifiLock: WifiManager.WifiLock? =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FlixQuest:downloads")
            ?.apply { setReferenceCounted(false) }
    private var lastAcquiredAt = 0L

    @SuppressLint("WakelockTimeout")
    private fun acquire() {
        val now = SystemClock.elapsedRealtime()
        // Repeated update() calls within a minute of the last acquire do nothing, which limits how
        // often the lock is renewed.
        if (isHeld() && now - lastAcquiredAt < RENEW_INTERVAL_MS) return
        lastAcquiredAt = now
        // Each renewal restarts the 15-minute timeout, so the wake lock lapses on its own if
        // update() stops being called; runCatching keeps a failing acquire from breaking the
        // caller.
        runCatching { wakeLock?.acquire(WAKE_LOCK_TIMEOUT_MS) }
        runCatching {
            if (wifiLock?.isHeld == false) wifiLock.acquire()
        }
    }

    fun update(
        downloads: List<Download>,
        activeCount: Int,
        paused: Boolean,
    ) {
        if (shouldHold(downloads, activeCount, paused)) acquire() else release()
    }

    /**
     * Reflects only the wake lock, not the Wi-Fi lock.
     */
    fun isHeld(): Boolean = wakeLock?.isHeld == true

    fun release() {
        // Resetting the time means the next acquire() renews at once rather than waiting out the
        // interval.
        lastAcquiredAt = 0L
        runCatching { if (wakeLock?.isHeld == true) wakeLock.release() }
        runCatching { if (wifiLock?.isHeld == true) wifiLock.release() }
    }
}
