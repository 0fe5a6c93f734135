/*
 * Stand-ins for renamed player-library subtitle types, which no registry serves under these names:
 * cues with their timing, an encoded sample, and the buffer that keeps samples and emits them to
 * the sink its caller hands in.
 */
package subtitles

import androidx.media3.common.text.Cue

class TimedCues(@JvmField val items: List<Cue>, @JvmField val startTime: Long, @JvmField val duration: Long) {
    val endTime: Long get() = startTime + duration
}

class CueEntry(@JvmField val startTime: Long, @JvmField val data: ByteArray)

class CueBuffer(@JvmField var position: Long, private val sink: (CueEntry) -> Unit) {
    @JvmField val pending = ArrayList<CueEntry>()

    fun emit(entry: CueEntry) = sink(entry)
}
