/* Stand-in for a renamed media-library holder of caption track outputs (SEI captions). */
package decoder

import androidx.media3.extractor.TrackOutput

class CaptionTracks(@JvmField val outputs: Array<TrackOutput>)
