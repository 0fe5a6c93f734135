/*
 * The README's start: Robolectric launches MainActivity, and this plays the Dart side, sending
 * calls on each of its three channels and printing each reply.
 */
package example

import android.os.Looper
import dev.zenrilia.flixquest_v2.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // setup() takes the activity through its start-up lifecycle, so its engine and the
        // channels MainActivity registers on it exist before the first call is sent.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Sends one method call and waits for its reply; leaving arguments out sends the call with
        // null arguments.
        fun call(channel: String, method: String, arguments: Map<String, Any>? = null) {
            var replied = false
            // All three reply paths go through show, which prints channel, method, arguments and
            // reply, then sets replied to end the wait.
            val show = { reply: String -> println("$channel $method $arguments -> $reply").also { replied = true } }
            messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = show("$result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = show("error $errorCode: $errorMessage")
                override fun notImplemented() = show("not implemented")
            })
            // A reply can be posted to the main looper from another thread, as the runtime load
            // does, so the loop keeps idling that looper until a reply arrives or ten seconds
            // pass; on timeout nothing is printed for the call.
            val end = System.currentTimeMillis() + 10_000
            while (!replied && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        }
        val library = File(System.getProperty("java.home"), "lib/libsyslookup.so")
        // The digest is taken of the file as it stands, so the "load" call below passes the
        // SHA-256 check; the hex is lowercase, and RuntimeLoadTask compares it ignoring case.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(library.readBytes()).joinToString("") { "%02x".format(it) }

        call(MainActivity.SOUND_CHANNEL, "play")
        call(MainActivity.SOUND_CHANNEL, "release")
        call(MainActivity.NOTIFICATION_CHANNEL, "status")
        call(MainActivity.NOTIFICATION_CHANNEL, "requestAccess")
        call(MainActivity.NOTIFICATION_CHANNEL, "setSessionActive", mapOf("sessionId" to 1, "active" to true))
        // Without "active" the handler refuses the call; the tests expect an invalid_session error
        // here, and it is printed like any other reply.
        call(MainActivity.NOTIFICATION_CHANNEL, "setSessionActive", mapOf("sessionId" to 1))
        call(MainActivity.RUNTIME_CHANNEL, "abi")
        // isLoaded is asked before and after load, so the two printed replies show what the load
        // changed.
        call(MainActivity.RUNTIME_CHANNEL, "isLoaded")
        call(MainActivity.RUNTIME_CHANNEL, "load", mapOf("path" to library.path, "sha256" to sha256))
        call(MainActivity.RUNTIME_CHANNEL, "isLoaded")
    }
}
