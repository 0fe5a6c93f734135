/* Stand-in for a renamed player-library value, which no registry serves under this name. */
package text

class TextCues
