/* Stand-ins for renamed player-library engine types, which no registry serves under these names. */
package engine

import media.MediaInfo

class EngineEvent

class PlayerEngine(@JvmField val owner: Owner) {
    class Owner(@JvmField var mediaInfo: MediaInfo)
}
