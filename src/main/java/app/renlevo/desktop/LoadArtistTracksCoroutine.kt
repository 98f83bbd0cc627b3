/*
 * Builds an artist mix from the Subsonic client's similar-track lookup and stores it in the
 * AppContext only when the mix is not empty.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Artist
import app.renlevo.android.model.LibraryState2
import kotlinx.coroutines.CoroutineScope

internal class LoadArtistTracksCoroutine(
    private val appContext: AppContext,
    private val item: ListItem,
    private val artist: Artist,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Without a client the coroutine ends quietly and nothing is stored.
        val client = appContext.subsonicClient() ?: return

        // Any exception here, including a failed cast when item is not a TrackQueueItem or the
        // library state is not LibraryState2, yields an empty list instead of propagating.
        val similar = runCatching {
            val name = (item as ListItem.TrackQueueItem).track.name
            val library = (appContext.libraryState().value as LibraryState2).tracks
            client.getRandomSongs2(size = 200, similarToName = name, library = library)
        }.getOrElse { emptyList() }
        // A track matches the artist by id or by exact name.
        val byArtist = similar.filter { t ->
            t.artistId == artist.id || t.artist == artist.name
        }
        // Prefer the artist's own tracks; keep the whole similar set when none match.
        val mix = byArtist.ifEmpty { similar }

        // This keeps setArtistTracks from ever receiving an empty list.
        if (mix.isNotEmpty()) {
            appContext.setArtistTracks(mix)
        }
    }
}
