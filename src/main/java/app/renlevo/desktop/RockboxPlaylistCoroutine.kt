/*
 * Sends a server playlist, found by exact name, to a connected Rockbox device. The call needs a
 * device library and a client. It picks the first playlist whose name equals playlistName, builds
 * the request with loadPlaylistRequest, and passes that request to the sink with a mapping built
 * from the current settings.
 */
package app.renlevo.desktop

import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import app.renlevo.desktop.scenes.RockboxMapper

class RockboxPlaylistCoroutine (private val rockboxSession: app.renlevo.desktop.rockbox.RockboxSessionState,
        private val appState: AppState, private val playlistName: String,
        private val sink: RockboxPlaylistSink) {
    
    suspend fun launchCoroutine(coroutineScope: kotlinx.coroutines.CoroutineScope) {
        val library = rockboxSession.device.value ?: return
                        val client = appState.client ?: return
                        // A null request (no playlist of that name on the server, or an empty one)
                        // stops the call before anything is sent.
                        val request = client.getPlaylists2()
                            .firstOrNull { it.name == playlistName }
                            ?.let { loadPlaylistRequest(client, it.id) } ?: return
                        sink.sendPlaylist(
                            request = request,
                            client = client,
                            library = library,
                            mapping = RockboxMapper.fromSettings(appState.settingsStore.current),
                        )
    }
}
