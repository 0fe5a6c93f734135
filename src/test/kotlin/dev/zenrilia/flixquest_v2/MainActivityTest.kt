/*
 * Drives MainActivity's three method channels from end to end under Robolectric: calls go through
 * the Flutter engine's binary messenger, and replies come back through Reply. send keeps idling
 * the main looper until a reply arrives, so work posted back from other threads, such as the
 * runtime load, finishes within the call. In the test that needs it, LoadingSoundPool replaces the
 * SoundPool shadow; it loads asset descriptors and records each pool so playbacks can be counted.
 * setUp resets the shared pool list and RuntimeState, sets a non-zero music volume and moves the
 * clock on by two seconds, because these settings are process-wide.
 */
package dev.zenrilia.flixquest_v2

import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.plugin.CallDispatcher
import app.plugin.nativeLibraryCopy
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import nativeruntime.RuntimeState
import notifications.NotificationAccessHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowSystemClock
import sound.SoundPlayer

/** Robolectric's SoundPool loads no file descriptors: this one loads them and reports it, as a device does. */
@Implements(SoundPool::class)
class LoadingSoundPool : ShadowSoundPool() {
    /**
     * Only the AssetFileDescriptor overload is replaced. Adding the pool to pools lets played()
     * count playbacks across every pool a player creates, and an empty descriptor gets no load
     * notice.
     */
    @Implementation
    protected fun load(afd: AssetFileDescriptor, priority: Int): Int {
        pools += this
        val id = load("asset", priority)
        if (afd.length > 0) Handler(Looper.getMainLooper()).post { notifyPathLoaded("asset", true) }
        return id
    }

    companion object {
        /**
         * Shared by every shadow instance in the process, so setUp clears it before each test.
         */
        val pools = ArrayList<LoadingSoundPool>()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val notifications = activity.getSystemService(NotificationManager::class.java)!!

    /**
     * done tells a null success apart from no reply yet, since play and release answer with null.
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = null
        var done = false

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode"; done = true }
        override fun notImplemented() { value = "not implemented"; done = true }
    }

    /**
     * Polls rather than idling once: the runtime load replies from its own thread, so the loop
     * sleeps 5 ms between idles until the reply is posted or ten seconds pass, then returns the
     * value set, which is null on timeout.
     */
    private fun send(channel: String, method: String, arguments: Map<String, Any>? = null): Any? {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.done || System.currentTimeMillis() > end) return reply.value
            Thread.sleep(5)
        }
    }

    private fun play() = send(MainActivity.SOUND_CHANNEL, "play")

    /**
     * Counts playbacks of the "asset" path across all pools, so plays from a pool replaced after
     * release still count.
     */
    private fun played() = LoadingSoundPool.pools.sumOf { it.getPathPlaybacks("asset").size }

    @Before
    fun setUp() {
        LoadingSoundPool.pools.clear()
        RuntimeState.loaded = false
        // The muted test later sets this volume to 0 to show that play then does nothing.
        activity.applicationContext.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    }

    @Test
    @Config(shadows = [LoadingSoundPool::class])
    fun soundChannelLoadsOnFirstPlayThenPlaysAtMostOncePerWindow() {
        // The first play creates the pool and starts the load; nothing sounds on this call because
        // the sound was not yet loaded when play ran.
        assertNull(play())
        assertEquals(1, LoadingSoundPool.pools.size)
        assertEquals(0, played())
        // The test expects silence 1_199 ms after the first play and one sound from the two
        // back-to-back plays 1_200 ms later, so the second play of the pair is dropped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_199))
        play()
        assertEquals(0, played())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_200))
        play()
        play()
        assertEquals(1, played())
        // release answers null and drops the pool, so the play 1_200 ms later builds a second
        // pool.
        assertNull(send(MainActivity.SOUND_CHANNEL, "release"))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_200))
        play()
        assertEquals(2, LoadingSoundPool.pools.size)
        // A method the sound target does not handle gets notImplemented.
        assertEquals("not implemented", send(MainActivity.SOUND_CHANNEL, "stop"))
    }

    @Test
    fun soundPlaysNothingWhenMutedDisabledOrWithoutAudioAndReleasesAFailedLoad() {
        // This context's AUDIO_SERVICE lookup returns null, standing for a device without audio.
        val noAudio = object : ContextWrapper(activity) {
            override fun getSystemService(name: String): Any? = if (name == Context.AUDIO_SERVICE) null else super.getSystemService(name)
        }
        val disabled = SoundPlayer(activity, MainActivity.SOUND_ASSET, enabled = false)
        val silent = SoundPlayer(noAudio, MainActivity.SOUND_ASSET)
        val missing = SoundPlayer(activity, "sounds/missing.wav")
        val unloadable = SoundPlayer(activity, MainActivity.SOUND_ASSET)
        // Whether disabled, without audio, missing its asset or not loading, each player must be
        // left with no pool after a play.
        for (player in listOf(disabled, silent, missing, unloadable)) {
            CallDispatcher(player, 1).onMethodCall(MethodCall("play"), Reply())
            assertNull(player.soundPool)
        }
        activity.applicationContext.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        play()
        // At music volume 0, a play through the channel is expected to create no pool.
        assertEquals(0, LoadingSoundPool.pools.size)
    }

    @Test
    fun notificationChannelHoldsNotificationsBackWhileASessionIsActive() {
        val channel = MainActivity.NOTIFICATION_CHANNEL
        // The app starts without notification-policy access, so status reports supported but not
        // granted.
        assertEquals(mapOf("supported" to true, "accessGranted" to false), send(channel, "status"))
        assertEquals(true, send(channel, "requestAccess"))
        // requestAccess opens the system policy-access settings screen and replies true.
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        assertEquals(mapOf("supported" to true, "accessGranted" to true), send(channel, "status"))
        // ALARMS is the filter the policy must remember while it applies PRIORITY and put back
        // when the session ends.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        assertNull(send(channel, "setSessionActive", mapOf("sessionId" to 1, "active" to true)))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        send(channel, "setSessionActive", mapOf("sessionId" to 1, "active" to false))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.currentInterruptionFilter)
    }

    @Test
    fun notificationSessionsRestoreTheFilterOnlyAfterTheLastOneAndNeedAccessAndArguments() {
        val channel = MainActivity.NOTIFICATION_CHANNEL
        val session = { id: Int, active: Boolean -> send(channel, "setSessionActive", mapOf("sessionId" to id, "active" to active)) }
        // Without access, session 1 is recorded but the filter stays ALL. Once access is granted,
        // session 2 makes refresh save ALL and apply PRIORITY; repeating it changes nothing, and
        // the filter is restored only when session 1, the last one, ends.
        session(1, true)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        session(2, true)
        session(2, true)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        session(2, false)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        session(1, false)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        // A call missing sessionId or active gets an invalid_session error; no default is filled
        // in.
        assertEquals("error invalid_session", send(channel, "setSessionActive", mapOf("sessionId" to 1)))
        assertEquals("error invalid_session", send(channel, "setSessionActive", mapOf("active" to true)))
        assertEquals("not implemented", send(channel, "mute"))

        // This context's startActivity throws ActivityNotFoundException, so requestAccess finds no
        // settings screen and answers false.
        val noSettings = object : ContextWrapper(activity) {
            override fun startActivity(intent: Intent) = throw android.content.ActivityNotFoundException()
        }
        val reply = Reply()
        CallDispatcher(NotificationAccessHandler(noSettings), 5).onMethodCall(MethodCall("requestAccess"), reply)
        assertEquals(false, reply.value)
    }

    @Test
    fun runtimeChannelLoadsAVerifiedLibraryOnItsOwnThread() {
        val channel = MainActivity.RUNTIME_CHANNEL
        val library = nativeLibraryCopy()
        assertEquals(false, send(channel, "isLoaded"))
        // The digest is sent in uppercase to show the check ignores case; the true reply comes
        // only after the load thread posts back to the main looper.
        assertEquals(true, send(channel, "load", mapOf("path" to library.path, "sha256" to sha256(library).uppercase())))
        assertEquals(true, send(channel, "isLoaded"))
    }

    @Test
    fun runtimeChannelRefusesBadArgumentsAndFilesAndNamesTheAbi() {
        val channel = MainActivity.RUNTIME_CHANNEL
        val library = nativeLibraryCopy()
        val invalid = File.createTempFile("invalid", ".so").apply { deleteOnExit(); writeText("not a library") }
        val load = { path: String, sha: String -> send(channel, "load", mapOf("path" to path, "sha256" to sha)) }
        // Without sha256 the call gets invalid_args before any file is read.
        assertEquals("error invalid_args", send(channel, "load", mapOf("path" to library.path)))
        // The failures follow RuntimeLoadTask's order: a missing file, then a digest that does not
        // match, then a file that matches its digest but is no library.
        assertEquals("error missing_file", load(library.path + ".missing", sha256(library)))
        assertEquals("error sha256_mismatch", load(library.path, sha256(invalid)))
        assertEquals("error load_failed", load(invalid.path, sha256(invalid)))
        // None of the failed loads sets the loaded flag.
        assertEquals(false, send(channel, "isLoaded"))
        assertEquals("not implemented", send(channel, "unload"))

        // The abi reply follows the last part of nativeLibraryDir: "arm64" gives arm64-v8a, and an
        // unknown name falls back to the first 64-bit ABI the build reports.
        activity.applicationInfo.nativeLibraryDir = "/data/app/lib/arm64"
        assertEquals("arm64-v8a", send(channel, "abi"))
        activity.applicationInfo.nativeLibraryDir = "/data/app/lib/other"
        assertEquals(Build.SUPPORTED_64_BIT_ABIS.firstOrNull(), send(channel, "abi"))
        // If that ABI list were empty, both sides of the fallback check would be null; this
        // assertion rules that out.
        assertNotNull(Build.SUPPORTED_64_BIT_ABIS.firstOrNull())
    }

    /**
     * Lowercase hex SHA-256 of the whole file, in the format RuntimeLoadTask compares against.
     */
    private fun sha256(file: File) =
        java.security.MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
