/*
 * The app's short UI sound, the kind 1 target of CallDispatcher: the dispatcher creates soundPool
 * on the first "play", loads the asset at assetPath into it and plays soundId once loaded is set.
 */
package sound

import android.content.Context
import android.media.SoundPool

class SoundPlayer(val context: Context, val assetPath: String, val enabled: Boolean = true) {
    var soundPool: SoundPool? = null
    var soundId = 0
    @Volatile var loaded = false
    var lastPlayedAt = 0L

    /** Frees the pool; the next "play" creates and loads it again. */
    fun release() {
        soundPool?.release()
        soundPool = null
        soundId = 0
        loaded = false
    }
}

/** Marks the player loaded once its current pool has loaded the sound. */
class LoadCompleteListener(private val player: SoundPlayer) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        if (status == 0 && soundPool === player.soundPool) player.loaded = true
    }
}
