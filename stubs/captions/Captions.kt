/*
 * The caption names this app uses, bound to media3: a track output is media3-extractor's
 * TrackOutput, and CaptionReader hands on to CeaUtil, which reads CEA-608/708 data into outputs.
 */
package captions

import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.CeaUtil
import androidx.media3.extractor.TrackOutput

typealias CaptionOutput = TrackOutput

object CaptionReader {
    /** Reads SEI messages carrying caption data. */
    fun readMessages(time: Long, buffer: ParsableByteArray, outputs: Array<TrackOutput>) =
        CeaUtil.consume(time, buffer, outputs)

    /** Reads cc_data user data. */
    fun readUserData(time: Long, buffer: ParsableByteArray, outputs: Array<TrackOutput>) =
        CeaUtil.consumeCcData(time, buffer, outputs)
}
