/* The media utility names this app uses, bound to media3-common's own types. */
package mediautil

import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray

typealias DataBuffer = ParsableByteArray
typealias ListenerEvent = ListenerSet.Event<Any>
typealias ValueConsumer = Consumer<Any>
