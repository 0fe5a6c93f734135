/*
 * Stand-ins for renamed player-library types, which no registry serves under these names: the
 * values a player hands its listeners, the listener itself, and the commands a player runs.
 */
package media

import playback.PlayerCore

class MediaEntry

class MediaInfo

class PlaybackAttributes

class PlaybackStatus

class TrackInfo

fun interface PlayerCommand {
    fun execute(core: PlayerCore)
}

interface PlayerListener {
    fun onMediaInfoChanged(info: MediaInfo)

    fun onAttributesChanged(attributes: PlaybackAttributes)

    fun onTracksChanged(tracks: TrackInfo)

    fun onCues(cues: text.TextCues)

    fun onStatusChanged(status: PlaybackStatus)

    fun onPlayerEvent(event: player.PlayerEvent)
}
