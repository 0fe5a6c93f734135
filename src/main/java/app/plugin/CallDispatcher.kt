/*
 * A single object that serves as many different callback interfaces, with `target` as the object
 * it acts on and `kind` as the switch that picks which branch of a shared method runs. Each
 * interface method casts `target`, and sometimes its argument, to the type its branch expects, so
 * a mismatched kind and target pair only fails with a ClassCastException when that method is first
 * called. Calls come from separate sources: player command dispatch, cue delivery, listener
 * notification, database helper creation, IME content commits, Play services success callbacks and
 * Flutter method channel calls. Only the kind 1 sound state and the kind 5 active session set
 * change across calls; every other path forwards values without keeping any.
 */
package app.plugin

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

import androidx.media3.common.C
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.CeaUtil
import androidx.media3.extractor.text.CueEncoder
import androidx.sqlite.db.SupportSQLiteOpenHelper

import com.google.android.gms.tasks.OnSuccessListener

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils

import java.io.File

import org.webrtc.NativeLibraryLoader

import contentview.ContentBuilder
import contentview.LegacyContentBuilder
import databaseimpl.DatabaseHelperImpl
import decoder.CaptionTracks
import decoder.UserDataTracks
import engine.EngineEvent
import engine.PlayerEngine
import inputcontent.ContentCarrier
import media.MediaEntry
import media.MediaInfo
import media.PlaybackAttributes
import media.PlaybackStatus
import media.PlayerCommand
import media.PlayerListener
import media.TrackInfo
import nativeruntime.RuntimeChannelHandler
import nativeruntime.RuntimeLoadTask
import nativeruntime.RuntimeState
import notifications.NotificationAccessHandler
import playback.CommandSink
import playback.PlayerHandle
import player.CueHandler
import player.PlayerEvent
import reporting.EngineListener
import reporting.EventDispatcher
import sound.LoadCompleteListener
import sound.SoundPlayer
import source.SharedSourceFactory
import source.SourceFactory
import source.SourceFactoryProvider
import subtitles.CueBuffer
import subtitles.CueEntry
import subtitles.TimedCues
import tasks.CoreTask
import text.TextCues

/**
 * Both constructor values are fixed for the instance's life, so one instance fills exactly one
 * role; kinds with no explicit branch fall into each method's else branch.
 */
class CallDispatcher(@JvmField val target: Any, @JvmField val kind: Int) :
    MethodChannel.MethodCallHandler,
    ListenerSet.Event<Any>,
    NativeLibraryLoader,
    CommandSink,
    Consumer<Any>,
    SupportSQLiteOpenHelper.Factory,
    ViewUtils.ViewVisitor,
    SourceFactoryProvider,
    OnSuccessListener<Any?> {

    /**
     * The dispatcher argument is never used; the event is wrapped with kind 18, which has no
     * explicit branch in invoke, so it reaches the EngineListener path.
     */
    constructor(dispatcher: EventDispatcher, event: EngineEvent) : this(event, 18)

    /**
     * The command is wrapped in a CoreTask tagged 16 together with the player's core and handed to
     * that core's executor, so it runs wherever that executor runs it, not necessarily on the
     * calling thread.
     */
    override fun dispatch(command: PlayerCommand) {
        val player = (target as PlayerHandle).core
        player.executor.execute(CoreTask(16, player, command))
    }

    override fun accept(obj: Any) {
        val timing = obj as TimedCues
        when (kind) {
            2 -> {
                val cueBuffer = target as CueBuffer
                // The sample is added to pending before the emit check, so pending holds every
                // sample, including ones that are not emitted yet.
                val sample = CueEntry(timing.startTime, CueEncoder().encode(timing.items, timing.duration))
                cueBuffer.pending.add(sample)
                val eos = cueBuffer.position
                if (eos == C.TIME_UNSET || timing.endTime >= eos) {
                    cueBuffer.emit(sample)
                }
            }
            else -> {
                (target as CueHandler).handle(timing)
            }
        }
    }

    /**
     * The entry is ignored: every media entry gets the same shared factory held in target.
     */
    override fun createFor(entry: MediaEntry): SourceFactory {
        return target as SharedSourceFactory
    }

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val context = target as Context
        val name = configuration.name
        
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }

        return DatabaseHelperImpl(context, name, configuration.callback, true, true)
    }

    fun consumeCaptions(time: Long, buffer: ParsableByteArray) {
        // Kinds 0 and 21 read messages into their target's outputs array; every other kind reads
        // user data into its target's outputs array.
        when (kind) {
            0 -> {
                val source = target as CaptionSource
                CeaUtil.consume(time, buffer, source.outputs)
            }
            21 -> {
                val tracks = target as CaptionTracks
                CeaUtil.consume(time, buffer, tracks.outputs)
            }
            else -> {
                val userData = target as UserDataTracks
                CeaUtil.consumeCcData(time, buffer, userData.outputs)
            }
        }
    }

    fun commitContent(payload: ContentCarrier, flags: Int, opts: android.os.Bundle?): Boolean {
        var opts = opts
        // The permission request happens only on API 25 and above when flags grants read URI
        // permission; if it throws, the method logs and returns false without committing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 &&
            (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                (payload.content as InputContentInfoCompat).requestPermission()
            } catch (e: Exception) {
                android.util.Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }

            val parcelable = (payload.content as InputContentInfoCompat).unwrap() as android.os.Parcelable
            // The caller's bundle is copied rather than changed, and the unwrapped content info is
            // stored in the copy under the androidx key.
            if (opts == null) {
                opts = android.os.Bundle()
            } else {
                opts = android.os.Bundle(opts)
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }

        val inputContentInfo = payload.content as InputContentInfoCompat
        val clipData = android.content.ClipData(
            inputContentInfo.getDescription(),
            android.content.ClipData.Item(inputContentInfo.getContentUri())
        )
        
        // On API 31 and above a ContentCarrier is built; older releases use the legacy builder.
        // Both get the same clip and the input-method source, so each path yields a payload with
        // the same clip, link URI and extras.
        val builderCompat: ContentBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContentCarrier(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD)
        } else {
            val builder = LegacyContentBuilder()
            builder.clip = clipData
            builder.source = ContentInfoCompat.SOURCE_INPUT_METHOD
            builder
        }
        
        builderCompat.setLinkUri(inputContentInfo.getLinkUri())
        builderCompat.setExtras(opts)
        val build = builderCompat.build()
        
        val targetView = target as android.view.View
        // The commit counts as successful only when ViewCompat.performReceiveContent returns null.
        return ViewCompat.performReceiveContent(targetView, build) == null
    }

    /**
     * Kinds 10 to 16 pass target to the matching PlayerListener callback. Kind 14 reads mediaInfo
     * from the engine's owner at call time, not at construction. Every other kind treats param as
     * an EngineListener.
     */
    override fun invoke(param: Any) {
        when (kind) {
            10 -> (param as PlayerListener).onMediaInfoChanged(target as MediaInfo)
            11 -> (param as PlayerListener).onAttributesChanged(target as PlaybackAttributes)
            12 -> (param as PlayerListener).onTracksChanged(target as TrackInfo)
            13 -> (param as PlayerListener).onCues(target as TextCues)
            14 -> {
                (param as PlayerListener).onMediaInfoChanged((target as PlayerEngine).owner.mediaInfo)
            }
            15 -> (param as PlayerListener).onStatusChanged(target as PlaybackStatus)
            16 -> (param as PlayerListener).onPlayerEvent(target as PlayerEvent)
            else -> {
                (param as EngineListener).onEngineEvent(target as EngineEvent)
            }
        }
    }

    override fun load(name: String): Boolean {
        // The name argument is not used; the library at the target file's absolute path is loaded.
        // System.load throws UnsatisfiedLinkError when loading fails, so true is returned only
        // after a successful load.
        System.load((target as File).absolutePath)
        return true
    }

    override fun onSuccess(obj: Any?) {
       // Kind 26 hands the result to the sign-in callback; every other kind hands it to the
       // credential callback.
       when(kind) {
           26 -> (target as (Any?) -> Unit).invoke(obj)
           27, 28 -> {
               (target as (Any?) -> Unit).invoke(obj)
           }
           else -> {
               (target as (Any?) -> Unit).invoke(obj)
           }
       }
    }

    override fun run(view: android.view.View): Boolean {
        return ViewUtils.isViewOfType(target as Array<Class<*>>, view)
    }
    
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Kind 1 drives the sound player, kind 5 the notification policy, and every other kind the
        // native runtime channel.
        when (kind) {
            1 -> {
                val actualTarget = target as SoundPlayer
                if (call.method == "play") {
                    // A disabled player, a missing AudioManager or a zero stream volume skips
                    // playback silently; "play" always answers success(null), whether or not a
                    // sound played.
                    if (actualTarget.enabled) {
                        val context = actualTarget.context
                        val audioManager = context.getSystemService("audio") as? AudioManager
                        val volume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
                        if (audioManager != null && volume != 0) {
                            // Plays at most once every 1200 ms
                            val time = android.os.SystemClock.elapsedRealtime()
                            // lastPlayedAt is updated before any playback attempt, so a call that
                            // only creates the pool also starts the window; for example, after a
                            // call at 10000 ms, a call at 11000 ms is skipped because 1000 is less
                            // than 1200.
                            if (time - actualTarget.lastPlayedAt >= 1200) {
                                actualTarget.lastPlayedAt = time
                                var soundPool = actualTarget.soundPool
                                // If a pool exists but is not loaded, nothing plays. The call that
                                // creates the pool never plays either; a later call plays once
                                // `loaded` is set.
                                if (soundPool != null && actualTarget.loaded) {
                                    soundPool.play(actualTarget.soundId, 0.6f, 0.6f, 1, 0, 1.0f)
                                } else if (soundPool == null) {
                                    try {
                                        val builder = AudioAttributes.Builder()
                                        val audioAttributes = builder.setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                                        val poolBuilder = SoundPool.Builder()
                                        poolBuilder.setMaxStreams(1)
                                        poolBuilder.setAudioAttributes(audioAttributes)
                                        val createdSoundPool = poolBuilder.build()
                                        actualTarget.soundPool = createdSoundPool
                                        createdSoundPool.setOnLoadCompleteListener(LoadCompleteListener(actualTarget))
                                        val fileDescriptor = context.assets.openFd(actualTarget.assetPath)
                                        // `use` closes the asset descriptor once load returns. A
                                        // sound id of 0 is treated as a failed load and releases
                                        // the player.
                                        fileDescriptor.use {
                                            actualTarget.soundId = createdSoundPool.load(fileDescriptor, 1)
                                        }
                                        if (actualTarget.soundId == 0) {
                                            actualTarget.release()
                                        }
                                    } catch (e: Exception) {
                                        // Any setup failure releases the player instead of
                                        // reaching the channel, and the caller still receives
                                        // success(null).
                                        actualTarget.release()
                                    }
                                }
                            }
                        }
                    }
                    result.success(null)
                } else if (call.method == "release") {
                    actualTarget.release()
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
            5 -> {
                val actualTarget = target as NotificationAccessHandler
                when (call.method) {
                    "status" -> {
                        // Both flags are read fresh from the policy on every "status" call and
                        // returned together in one map.
                        val supported = actualTarget.policy.isSupported()
                        val isAccessGranted = actualTarget.policy.isAccessGranted()
                        result.success(
                            mapOf(
                                "supported" to supported,
                                "accessGranted" to isAccessGranted
                            )
                        )
                    }
                    "requestAccess" -> {
                        val supported = actualTarget.policy.isSupported()
                        // The reply is false when access is unsupported or when starting the
                        // settings activity throws; true only means the settings screen was
                        // launched, not that access was granted.
                        if (!supported) {
                            result.success(false)
                        } else {
                            try {
                                actualTarget.context.startActivity(Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"))
                                result.success(true)
                            } catch (e: RuntimeException) {
                                result.success(false)
                            }
                        }
                    }
                    "setSessionActive" -> {
                        val sessionId = call.argument<Int>("sessionId")
                        val activeParam = call.argument<Boolean>("active")
                        // Both arguments are required. Because the set ignores duplicates, adding
                        // an id twice or removing an absent id changes nothing, yet refresh still
                        // runs after every valid call.
                        if (sessionId == null || activeParam == null) {
                            result.error("invalid_session", "A session ID and active flag are required", null)
                        } else {
                            val policy = actualTarget.policy
                            val activeSessions = policy.activeSessions
                            if (activeParam) {
                                activeSessions.add(sessionId)
                            } else {
                                activeSessions.remove(sessionId)
                            }
                            policy.refresh()
                            result.success(null)
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            else -> {
                val actualTarget = target as RuntimeChannelHandler
                when (call.method) {
                    "abi" -> {
                        val nativeLibraryDir = actualTarget.appContext.applicationInfo.nativeLibraryDir
                        val abiNameFromPath = if (nativeLibraryDir != null) File(nativeLibraryDir).name else null
                        // The native library directory's last path segment is mapped to an ABI
                        // name, so a directory ending in arm64 gives "arm64-v8a". Any other or
                        // missing name falls back to the first supported ABI matching the process
                        // bitness, which is null if that list is empty.
                        val abiName = when (abiNameFromPath) {
                            "arm64" -> "arm64-v8a"
                            "arm" -> "armeabi-v7a"
                            "x86_64" -> "x86_64"
                            "x86" -> "x86"
                            else -> {
                                if (android.os.Process.is64Bit()) {
                                    Build.SUPPORTED_64_BIT_ABIS.firstOrNull()
                                } else {
                                    Build.SUPPORTED_32_BIT_ABIS.firstOrNull()
                                }
                            }
                        }
                        result.success(abiName)
                    }
                    "isLoaded" -> {
                        // The reply is whatever RuntimeState.loaded holds at the time of the call.
                        result.success(RuntimeState.loaded)
                    }
                    "load" -> {
                        val path = call.argument<String>("path")
                        val sha256 = call.argument<String>("sha256")
                        if (path == null || sha256 == null) {
                            result.error("invalid_args", "A path and SHA-256 are required", null)
                        } else {
                            // Loading runs on a new thread named "webrtc-runtime", and the result
                            // object is passed to the task. This method returns without replying,
                            // so any reply has to come from that task.
                            Thread(RuntimeLoadTask(actualTarget, path, sha256, result, 0), "webrtc-runtime").start()
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
    }
}
