/*
 * Stand-ins for renamed player-library types, which no registry serves under these names: a
 * player's handle, its core with the executor that runs its tasks, and the command sink.
 */
package playback

import java.util.concurrent.Executor
import media.PlayerCommand

class PlayerHandle(@JvmField val core: PlayerCore)

class PlayerCore(@JvmField val executor: Executor)

interface CommandSink {
    fun dispatch(command: PlayerCommand)
}
