/* Stand-ins for renamed player-library source factory types, which no registry serves under these names. */
package source

import media.MediaEntry

interface SourceFactory

class SharedSourceFactory : SourceFactory

interface SourceFactoryProvider {
    fun createFor(entry: MediaEntry): SourceFactory
}
