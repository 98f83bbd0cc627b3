package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track

/**
 * Tracks to write to the player. [name] titles the send (and names the playlist, when one is
 * written); a sync sets [kind] "Sync", the encoding label in [destination] and in [options] the
 * path each track ID goes to, relative to the player's music folder.
 */
data class RockboxPlaylistRequest(
    val tracks: List<Track>,
    val name: String = "",
    val kind: String = "Send",
    val destination: String = "",
    val options: Map<String, String> = emptyMap(),
)
