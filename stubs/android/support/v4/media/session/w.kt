/* Stand-in for a renamed media-library holder of caption track outputs, kept in c. */
package android.support.v4.media.session

import androidx.media3.extractor.TrackOutput

@Suppress("ClassName")
class w(@JvmField val c: Array<TrackOutput>)
