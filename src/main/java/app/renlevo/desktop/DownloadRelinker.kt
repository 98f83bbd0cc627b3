package app.renlevo.desktop

import app.renlevo.android.api.ApiErrors
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.AlbumMatcher
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DownloadManager
import app.renlevo.desktop.data.DownloadRecord
import kotlinx.coroutines.delay

/**
 * Re-links downloads after the server re-scanned its library and gave the songs new ids: for each
 * downloaded album of the server signed in to, the first song's id is asked for; when the server
 * no longer knows it (error 70), the album is looked up by name and the downloads are moved to the
 * ids of the songs that match ([DownloadManager.relinkDownloads]).
 */
class DownloadRelinker(
    private val downloads: DownloadManager,
    /** Told each download that moved, old id to new id, to move what else names it. */
    private val onMoved: (Map<String, String>) -> Unit = {},
) {
    /** Re-links what [api] no longer knows; returns the number of downloads matched. */
    suspend fun relink(api: SubsonicClient): Int {
        val albums = downloads.recordsFlow.value
            .filter { downloads.visible(it) && !it.album.isNullOrBlank() }
            .groupBy { AlbumMatcher.normalize(it.album!!) }
        val current = ArrayList<Track>()
        for ((name, records) in albums) {
            if (resolves(api, records.first())) continue
            val found = api.search(records.first().album!!, artistCount = 0, albumCount = 20, songCount = 0).albums
                .filter { AlbumMatcher.normalize(it.name) == name }
            for (album in found) current += api.loadAlbumWithTracks(album.id).second
        }
        if (current.isEmpty()) return 0
        // A download keeps its file when it moves, so the file names pair the old ids with the new.
        val before = downloads.recordsFlow.value.associate { it.fileName to it.trackId }
        val matched = downloads.relinkDownloads(current)
        val moved = downloads.recordsFlow.value.mapNotNull { record ->
            before[record.fileName]?.takeIf { it != record.trackId }?.let { it to record.trackId }
        }.toMap()
        if (moved.isNotEmpty()) onMoved(moved)
        return matched
    }

    /** Waits while the server is scanning its library (asking every two seconds), then re-links. */
    suspend fun relinkAfterScan(api: SubsonicClient): Int {
        while (api.getScanStatus()?.scanning == true) delay(2_000)
        return relink(api)
    }

    /** False only when the server says it has no song [record] names; network failures are thrown. */
    private suspend fun resolves(api: SubsonicClient, record: DownloadRecord): Boolean =
        try {
            api.fetchSong(record.trackId)
            true
        } catch (e: ApiErrors.ApiException) {
            e.code != 70
        }
}
