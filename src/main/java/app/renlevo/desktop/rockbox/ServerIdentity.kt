package app.renlevo.desktop.rockbox

// The server a player's music came from, as the sync screen names it.
object ServerIdentity {
    /** A name for that server (a saved server's name, or its host). */
    data class ConfigOption(val label: String)
}
