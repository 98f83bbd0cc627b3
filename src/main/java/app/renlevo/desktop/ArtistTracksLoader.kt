/*
 * Fetches the selected artist's top songs by name, narrows them with ArtistTrackSelector and
 * stores the result through setTopSongs. Failures collapse to an empty list, so the state is
 * always updated.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ArtistTrackSelector
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class ArtistTracksLoader(
    private val context: AppContext,
    private val item: TrackListState,
    private val state: MutableState<List<Track>>,
) {
    suspend fun run(scope: CoroutineScope) {
        val songs = loadPopularSongs(context.api, item)
        // The selector also runs on an empty list when the fetch failed.
        state.setTopSongs(ArtistTrackSelector.select(songs))
    }
}

// 아티스트 인기곡. api가 없거나 예외 시 emptyList().
private suspend fun loadPopularSongs(api: SubsonicClient?, item: TrackListState): List<Track> {
    if (api == null) return emptyList()
    return runCatching {
        // The query uses the artist name rather than the id. A cast failure on a non-Selected item
        // also ends up as an empty list.
        api.loadTopSongs((item as TrackListState.Selected).track.name)
    }.getOrNull() ?: emptyList()
}
