/*
 * Sends one album's tracks to a connected Rockbox device as a playlist named after the album. It
 * stops without sending when no device library is attached, no client exists, or the album has no
 * tracks. Otherwise the sink gets the tracks, the client, the device library and a mapping built
 * from the current settings.
 */
package app.renlevo.desktop

import app.renlevo.desktop.rockbox.RockboxPlaylistRequest
import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import app.renlevo.desktop.scenes.RockboxMapper

class AlbumRockboxSyncCoroutine (private val rockboxSession: app.renlevo.desktop.rockbox.RockboxSessionState,
        private val appState: AppState, private val sink: RockboxPlaylistSink,
        private val album: app.renlevo.android.model.Album) {
    
    suspend fun launchCoroutine(coroutineScope: kotlinx.coroutines.CoroutineScope) {
        val library = rockboxSession.device.value ?: return
                                val client = appState.client ?: return
                                // If loading fails, the result is an empty list, so an error ends
                                // the call quietly through the empty check below instead of
                                // propagating.
                                val tracks = runCatching { client.loadAlbumWithTracks(album.id).second }.getOrDefault(emptyList())
                                if (tracks.isEmpty()) return
                                sink.sendPlaylist(
                                    RockboxPlaylistRequest(tracks = tracks, name = album.name),
                                    client = client,
                                    library = library,
                                    mapping = RockboxMapper.fromSettings(appState.settingsStore.current),
                                )
    }
}
