/* Stand-in for a renamed media-library holder of caption track outputs (SEI captions). */
package decoder

import captions.CaptionOutput

class CaptionTracks(@JvmField val outputs: Array<CaptionOutput>)
