/*
 * Replaces a playlist's stored tracks with the given tracks' ids.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

class SavePlaylistTracksAction(
    private val appState: AppState,
    private val item: ListItem,
    private val tracks: List<Track>,
) {
    suspend fun run() {
        // item must be a ListItem.PlaylistItem, or the cast throws.
        appState.playlistMembershipStore.replaceTracks(
            (item as ListItem.PlaylistItem).playlist.id,
            tracks.map { it.id },
        )
    }
}
