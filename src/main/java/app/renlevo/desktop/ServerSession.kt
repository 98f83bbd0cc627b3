package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.MusicFolder
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * What the app loaded from the server signed in to: its music folders and playlists. [reset]
 * forgets it when the server changes; [start] loads it for a new one.
 */
class ServerSession {
    val musicFolders = MutableStateFlow<List<MusicFolder>>(emptyList())
    val playlists = MutableStateFlow<List<Playlist>>(emptyList())

    /** The last load's failure, or null. */
    val loadError = MutableStateFlow<String?>(null)

    private var job: Job? = null

    fun reset() {
        job?.cancel()
        musicFolders.value = emptyList()
        playlists.value = emptyList()
        loadError.value = null
    }

    fun start(scope: CoroutineScope, client: SubsonicClient, config: ServerConfig, selectedLibraryIds: List<String>) {
        job?.cancel()
        job = scope.launch {
            runCatching { client.fetchMusicFolders() }
                .onSuccess { musicFolders.value = it }
                .onFailure {
                    if (it is CancellationException) throw it
                    loadError.value = it.message ?: "Could not reach ${config.baseUrl}."
                }
            runCatching { client.getPlaylists2() }.onSuccess { playlists.value = it }
        }
    }
}
