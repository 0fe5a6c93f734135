/* Stand-ins for renamed player-library reporting types, which no registry serves under these names. */
package reporting

import engine.EngineEvent

class EventDispatcher

interface EngineListener {
    fun onEngineEvent(event: EngineEvent)
}
