/* Stand-in for a renamed media-library holder of caption track outputs (SEI captions). */
package app.plugin

import captions.CaptionOutput

class CaptionSource(@JvmField val outputs: Array<CaptionOutput>)
