/* Stand-in for WebRTC's native library loader interface (org.webrtc), which no registry serves. */
package org.webrtc

interface NativeLibraryLoader {
    fun load(name: String): Boolean
}
