package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.desktop.rockbox.RockboxPlaylistRequest

/** What a menu or a drop onto the player's row asks to send to the Rockbox player. */
sealed interface PlaybackRequest {
    data class Tracks(val trackIds: List<String>) : PlaybackRequest

    data class Album2(val albumId: String) : PlaybackRequest

    data class Artist2(val artistId: String) : PlaybackRequest

    data class Playlist2(val playlistId: String) : PlaybackRequest
}

/** The server playlist [playlistId] as tracks to send under its name; null when it cannot be loaded or is empty. */
internal suspend fun loadPlaylistRequest(api: SubsonicClient, playlistId: String): RockboxPlaylistRequest? =
    runCatching { api.getPlaylistWithTracks(playlistId) }.getOrNull()
        ?.takeIf { it.second.isNotEmpty() }
        ?.let { (playlist, tracks) -> RockboxPlaylistRequest(tracks, name = playlist.name) }
