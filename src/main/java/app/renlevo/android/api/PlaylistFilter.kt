package app.renlevo.android.api

import app.renlevo.android.model.Playlist

/** Which playlists belong to whom. */
object PlaylistFilter {
    /** The playlists of [username]; all of them when no user is known or the server names no owner. */
    fun forUser(playlists: List<Playlist>, username: String?): List<Playlist> =
        if (username.isNullOrBlank()) playlists else playlists.filter { it.owner == null || it.owner.equals(username, ignoreCase = true) }
}
