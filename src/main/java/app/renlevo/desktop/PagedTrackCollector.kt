/*
 * Fetches pages of 20 newest albums filtered by the genre list and loads each page's album tracks
 * through ConcurrentRunner with a concurrency of 4. It merges the results in page and album order,
 * keeping only the first track for each id.
 */
package app.renlevo.desktop

import app.renlevo.android.api.ConcurrentRunner
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.FetchBatch
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

// Pages through the newest albums and collects their unique tracks up to the limit.
private suspend fun AppContext.collectPagedTracks(
    scope: CoroutineScope,
    limit: Int,
    client: SubsonicClient,
): List<Track> {
    val tracks = ArrayList<Track>()
    // Holds the track ids already added, so a track that appears on several albums is collected
    // once.
    val seen = LinkedHashSet<String>()
    var offset = 0
    // Starts at the page size so the first loop check sees a full previous page.
    var lastCount = 20
    while (FetchBatch.shouldContinue(tracks.size, limit, lastCount)) {
        // A failed page request counts as an empty page, which ends the loop below.
        val albums = runCatching {
            client.loadAlbumList(
                AlbumCategory.NEWEST, 20, offset,
                genres = genreList(),
            )
        }.getOrDefault(emptyList())
        lastCount = albums.size
        offset += albums.size
        if (albums.isEmpty()) break
        val loaded =
            ConcurrentRunner.mapConcurrently(albums, 4) { album -> album.loadTracks(scope, client) }
        for (list in loaded) {
            for (track in list) {
                if (seen.add(track.id)) tracks.add(track)
            }
        }
    }
    // The last page can push the count past the limit, so the list is cut here.
    return tracks.take(limit)
}
