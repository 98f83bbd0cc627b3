package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.Track
import java.io.IOException

/**
 * The server's playlists as the screens change them: create (with its comment and visibility),
 * rename, comment, make public, take songs out, delete, and save a smart playlist's songs as a
 * server playlist. Adding songs goes through [LibraryActions] (with its duplicate prompt). Each
 * change reloads the list the sidebar and the Playlists screen show ([ServerSession.playlists]).
 */
class PlaylistEditor(
    private val clientProvider: () -> SubsonicClient?,
    private val session: ServerSession,
) {
    private fun client(): SubsonicClient = clientProvider() ?: throw IOException("No server is signed in.")

    /** Reloads the playlist list. */
    suspend fun refresh() {
        session.playlists.value = client().getPlaylists2()
    }

    /** The playlist [id] with its songs, in playlist order. */
    suspend fun load(id: String): SubsonicClient.PlaylistRead = client().fetchPlaylistOrFallback(id)

    /**
     * Creates the playlist [name] holding [songIds]; a [comment] or a public flag is set right
     * after, as createPlaylist takes neither. Returns the new playlist's id.
     */
    suspend fun create(name: String, songIds: List<String>, comment: String = "", isPublic: Boolean = false): String {
        val api = client()
        val id = api.createPlaylist(name, songIds)
        if (comment.isNotBlank() || isPublic) api.updatePlaylist(id, comment = comment.ifBlank { null }, isPublic = isPublic)
        refresh()
        return id
    }

    suspend fun update(id: String, name: String, comment: String, isPublic: Boolean) {
        client().updatePlaylist(id, name = name, comment = comment, isPublic = isPublic)
        refresh()
    }

    suspend fun delete(id: String) {
        client().deletePlaylist(id)
        refresh()
    }

    /** Takes the songs at [indexes] (positions in playlist order) out of playlist [id]. */
    suspend fun remove(id: String, indexes: List<Int>) {
        client().removeSongsFromPlaylist(id, indexes)
        refresh()
    }

    /**
     * Saves [tracks] as the server playlist named like [playlist]: the songs of one of the user's
     * playlists of that name are replaced, otherwise a new playlist is made. Returns its id.
     */
    suspend fun saveSnapshot(playlist: SmartPlaylist, tracks: List<Track>, owner: String?): String {
        val api = client()
        val ids = tracks.map(Track::id)
        val existing = api.getPlaylists2().firstOrNull { it.name == playlist.name && (owner == null || it.owner == null || it.owner == owner) }
        return if (existing != null) {
            // createPlaylist with a playlistId replaces the songs, which is what a snapshot wants.
            api.replacePlaylistSongs(existing.id, ids)
            refresh()
            existing.id
        } else {
            create(playlist.name, ids)
        }
    }

    companion object {
        /** The playlists [owner] may change: theirs, and those whose owner the server doesn't tell. */
        fun editable(playlist: Playlist, owner: String?): Boolean =
            playlist.readonly != true && (playlist.owner == null || owner == null || playlist.owner == owner)
    }
}
