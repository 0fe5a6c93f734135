/*
 * The app's start: a Flutter activity whose engine gets the three native method channels, each
 * handled by a CallDispatcher: the UI sound (kind 1), notification access (kind 5) and the native
 * runtime (kind 0).
 */
package dev.zenrilia.flixquest_v2

import app.plugin.CallDispatcher
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import nativeruntime.RuntimeChannelHandler
import notifications.NotificationAccessHandler
import sound.SoundPlayer

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, SOUND_CHANNEL)
            .setMethodCallHandler(CallDispatcher(SoundPlayer(applicationContext, SOUND_ASSET), 1))
        MethodChannel(messenger, NOTIFICATION_CHANNEL)
            .setMethodCallHandler(CallDispatcher(NotificationAccessHandler(this), 5))
        MethodChannel(messenger, RUNTIME_CHANNEL)
            .setMethodCallHandler(CallDispatcher(RuntimeChannelHandler(applicationContext), 0))
    }

    companion object {
        const val SOUND_CHANNEL = "app/ui_sound"
        const val NOTIFICATION_CHANNEL = "app/notification_access"
        const val RUNTIME_CHANNEL = "app/native_runtime"
        const val SOUND_ASSET = "sounds/tap.wav"
    }
}
