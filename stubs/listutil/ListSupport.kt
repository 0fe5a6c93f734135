/* A renamed player-library helper: combines cues and their duration into one sample, handing on to media3's CueEncoder. */
package listutil

import androidx.media3.common.text.Cue
import androidx.media3.extractor.text.CueEncoder

object ListSupport {
    fun combine(items: List<Cue>, duration: Long): ByteArray = CueEncoder().encode(items, duration)
}
