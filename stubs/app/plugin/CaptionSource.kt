/* Stand-in for a renamed media-library holder of caption track outputs (SEI captions). */
package app.plugin

import androidx.media3.extractor.TrackOutput

class CaptionSource(@JvmField val outputs: Array<TrackOutput>)
