/*
 * Stand-in for a renamed player-library task, which no registry serves under this name: run on the
 * core's executor, it runs the command against the core. kind tags the task (16: a command).
 */
package tasks

import media.PlayerCommand
import playback.PlayerCore

class CoreTask(@JvmField val kind: Int, private val core: PlayerCore, private val command: PlayerCommand) : Runnable {
    override fun run() = command.execute(core)
}
