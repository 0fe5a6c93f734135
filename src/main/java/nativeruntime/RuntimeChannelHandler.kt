/*
 * The native-runtime channel (CallDispatcher's default kind): its target, the load task that the
 * "load" call starts on the thread "webrtc-runtime", and whether the runtime library is loaded.
 */
package nativeruntime

import android.content.Context
import android.os.Handler
import app.plugin.CallDispatcher
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest

class RuntimeChannelHandler(val appContext: Context)

object RuntimeState {
    @Volatile var loaded = false
}

/**
 * Checks the library file's SHA-256, loads it through CallDispatcher's load role and replies on
 * the main thread, as a Flutter reply is given. kind is the dispatcher kind the load runs under.
 */
class RuntimeLoadTask(
    private val handler: RuntimeChannelHandler,
    private val path: String,
    private val sha256: String,
    private val result: MethodChannel.Result,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val file = File(path)
        val (code, message) =
            when {
                !file.isFile -> "missing_file" to "The runtime library does not exist."
                !digest(file).equals(sha256, ignoreCase = true) ->
                    "sha256_mismatch" to "The runtime library does not match its SHA-256."
                else ->
                    try {
                        CallDispatcher(file, kind).load(file.name)
                        RuntimeState.loaded = true
                        null to null
                    } catch (e: UnsatisfiedLinkError) {
                        "load_failed" to e.message
                    }
            }
        Handler(handler.appContext.mainLooper).post {
            if (code == null) result.success(true) else result.error(code, message, path)
        }
    }

    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val block = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(block)
                if (read < 0) break
                digest.update(block, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
