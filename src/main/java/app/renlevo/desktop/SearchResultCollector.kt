/*
 * Runs a search for the query and routes the artist result: an OpenArtist name is appended as an
 * album card, and a NotOnServer name goes into the message.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.renlevo.android.model.ArtistResolver

class SearchResultCollector(
    private val appState: AppState,
    private val query: String,
    private val results: SnapshotStateList<ListItem>,
    private val message: MutableState<String>,
) {
    suspend fun run() {
        // Earlier results are kept, because this only appends.
        when (val result = appState.search(query)) {
            is ArtistResolver.ArtistResult.OpenArtist -> results += ListItem.AlbumCard(result.name)
            is ArtistResolver.ArtistResult.NotOnServer -> message.value = result.name
        }
    }
}
