/* Stand-in for a renamed media-library holder of caption track outputs (cc_data user data). */
package decoder

import androidx.media3.extractor.TrackOutput

class UserDataTracks(@JvmField val outputs: Array<TrackOutput>)
