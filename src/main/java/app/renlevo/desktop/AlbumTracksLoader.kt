/*
 * Collects the tracks of every album by the selected artist and stores a sample of them, limited
 * to ten, through setPlaylists on the given state.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackSampler
import kotlinx.coroutines.CoroutineScope

internal class AlbumTracksLoader(
    private val context: AppContext,
    private val item: TrackListState,
    private val state: MutableState<List<Track>>,
) {
    suspend fun run(scope: CoroutineScope) {
        // Without a client, run returns early and the state is never updated.
        val api = context.api ?: return
        // A failing album load drops only that album's tracks. A failing artist lookup, or an item
        // that is not Selected, gives an empty list.
        val manual = runCatching {
            api.getArtistDetail((item as TrackListState.Selected).track.id)
                .second
                .flatMap { album ->
                    runCatching { api.loadAlbumWithTracks(album.id).second }.getOrDefault(emptyList())
                }
        }.getOrDefault(emptyList())
        TrackSampler.sample(manual, limit = 10).also(state::setPlaylists)
    }
}
