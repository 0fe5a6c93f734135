/* Stand-ins for renamed player-library types, which no registry serves under these names. */
package player

import subtitles.TimedCues

class PlayerEvent

interface CueHandler {
    fun handle(cues: TimedCues)
}
