package app.renlevo.desktop.rockbox

import kotlinx.serialization.Serializable

/**
 * What a sync puts on the player: the whole library, or the chosen artists, albums and playlists;
 * with [removeOutOfScope] tracks that fell out of it are deleted from the player.
 */
@Serializable
data class RockboxSyncSelection(
    val entireLibrary: Boolean = true,
    val artistIDs: Set<String> = emptySet(),
    val albumIDs: Set<String> = emptySet(),
    val playlistIDs: Set<String> = emptySet(),
    val removeOutOfScope: Boolean = false,
)
