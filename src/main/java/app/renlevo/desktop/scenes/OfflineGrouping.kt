/*
 * Turns downloaded track records into Home-grid groups, either one per album or one per playlist
 * holding at least one downloaded track. Both paths take the cover from the first ordered record
 * that has a cover id. Both sort their output by lowercased title, with the id breaking ties
 * between equal titles. Album groups list tracks by download time, while playlist groups follow
 * the playlist's own id order.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.ListOrdering
import app.renlevo.android.model.TrackIdSets
import app.renlevo.desktop.data.DownloadRecord

/**
 * Grouping of downloaded (offline) tracks into Home-grid categories.
 *
 *  - [groupByAlbum]: bucket downloaded tracks by album (no playlist needed).
 *  - [groupByPlaylist]: map a `playlistId → trackIds` membership onto the
 *    downloaded set. Only playlists with at least one downloaded track surface;
 *    order comes from [ListOrdering.orderByIds].
 */
object OfflineGrouping {
    fun groupByAlbum(
        downloaded: List<DownloadRecord>,
        fallbackAlbum: String = "Unknown Album",
    ): List<OfflineHomeGroup> {
        // A null or blank albumId falls back to a "name:" key, so two id-less records with album
        // "Live" share "name:Live". Null and empty album names both become "name:".
        val grouped = downloaded.groupBy { it.albumId?.takeIf { id -> id.isNotBlank() } ?: "name:${it.album.orEmpty()}" }
        return grouped.map { (groupKey, inGroup) ->
            val ordered = inGroup.sortedWith(compareBy { it.downloadedAtMs })
            // The earliest-downloaded record supplies the title and subtitle. A blank album name
            // on it gives fallbackAlbum.
            val first = ordered.firstOrNull()
            OfflineHomeGroup(
                id = groupKey,
                title = first?.album?.takeIf { it.isNotBlank() } ?: fallbackAlbum,
                subtitle = first?.artist ?: "",
                coverArtId = ordered.firstNotNullOfOrNull { it.coverArtId },
                trackIds = ordered.map { it.trackId },
                albumId = groupKey.takeUnless { it.startsWith("name:") },
            )
        }.sortedWith(compareBy({ it.title.lowercase() }, { it.id }))
    }

    fun groupByPlaylist(
        downloaded: List<DownloadRecord>,
        placeholderPlaylistTracks: Map<String, List<String>>,
        playlistNames: Map<String, String>,
        fallbackPlaylistName: String = "Playlist",
    ): List<OfflineHomeGroup> {
        // With nothing downloaded, no playlist can match.
        if (downloaded.isEmpty()) return emptyList()
        return placeholderPlaylistTracks.mapNotNull { (playlistId, trackIds) ->
            val trackIdSet = TrackIdSets.idSetOf(trackIds)
            // Keeps download-list order, and a track downloaded twice matches twice.
            val matching = downloaded.filter { it.trackId in trackIdSet }
            // Playlists with no downloaded track are dropped entirely.
            if (matching.isEmpty()) return@mapNotNull null
            // Duplicate ids are broken by download time.
            val ordered = ListOrdering.orderByIds(matching, { it.trackId }, trackIds, compareBy { it.downloadedAtMs })
            // The subtitle counts the ordered records, e.g. 1 gives "1 track" and 3 gives "3
            // tracks".
            OfflineHomeGroup(
                id = "playlist:$playlistId",
                title = playlistNames[playlistId] ?: fallbackPlaylistName,
                subtitle = if (ordered.size == 1) "1 track" else "${ordered.size} tracks",
                coverArtId = ordered.firstNotNullOfOrNull { it.coverArtId },
                trackIds = ordered.map { it.trackId },
                playlistId = playlistId,
            )
        }.sortedWith(compareBy({ it.title.lowercase() }, { it.id }))
    }
}
