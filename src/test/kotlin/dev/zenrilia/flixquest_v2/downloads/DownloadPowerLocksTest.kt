/*
 * Tests DownloadPowerLocks, which holds a wake lock and a Wi-Fi lock while downloads run.
 * update(downloads, active count, paused) takes or drops both locks. isHeld and the shadow
 * WifiManager's active lock count show the result. The wake lock is taken with a timeout, and
 * repeated updates renew it only after time has passed.
 */
package dev.zenrilia.flixquest_v2.downloads

import android.net.Uri
import android.net.wifi.WifiManager
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import java.util.concurrent.TimeUnit.MINUTES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DownloadPowerLocksTest {
    private val context = RuntimeEnvironment.getApplication()
    private val locks = DownloadPowerLocks(context)
    private val wifiLocks get() = shadowOf(context.getSystemService(WifiManager::class.java)).activeLockCount

    /**
     * Download with the given state, using the state number as its id, with zero progress and
     * content length -1.
     */
    private fun download(state: Int) =
        Download(DownloadRequest.Builder("$state", Uri.EMPTY).build(), state, 0, 0, -1, 0, 0)

    /**
     * One queued and one downloading download, which is enough for update to take the locks.
     */
    private val running = listOf(download(Download.STATE_QUEUED), download(Download.STATE_DOWNLOADING))

    @Test
    fun updateTakesAndDropsBothLocks() {
        locks.update(running, 1, false)
        assertTrue(locks.isHeld())
        assertEquals(1, wifiLocks)
        locks.release()
        assertFalse(locks.isHeld())
        assertEquals(0, wifiLocks)
    }

    @Test
    fun locksDroppedUnlessShouldHold() {
        val idle = listOf(download(Download.STATE_QUEUED), download(Download.STATE_COMPLETED))
        // Paused, zero active downloads, or nothing in the downloading state each make update drop
        // both locks.
        val cases = listOf(Triple(running, 1, true), Triple(running, 0, false), Triple(idle, 1, false))
        for ((downloads, active, paused) in cases) {
            // The locks are taken first so that each case checks a drop rather than a lock that
            // was never taken.
            locks.update(running, 1, false)
            locks.update(downloads, active, paused)
            assertFalse(locks.isHeld())
            assertEquals(0, wifiLocks)
        }
    }

    @Test
    fun wakeLockRenewedOncePerMinute() {
        locks.update(running, 1, false)
        // The wake lock is not taken again by a second update right after the first.
        locks.update(running, 1, false)
        val wakeLock = shadowOf(ShadowPowerManager.getLatestWakeLock())
        assertEquals(1, wakeLock.timesHeld)
        // Ten minutes later, update takes the wake lock again.
        ShadowSystemClock.advanceBy(10, MINUTES)
        locks.update(running, 1, false)
        assertEquals(2, wakeLock.timesHeld)
        // After that renewal the lock is still held ten minutes on, but gone twenty minutes on, so
        // its timeout lies in between.
        ShadowSystemClock.advanceBy(10, MINUTES)
        assertTrue(locks.isHeld())
        ShadowSystemClock.advanceBy(10, MINUTES)
        assertFalse(locks.isHeld())
    }
}
