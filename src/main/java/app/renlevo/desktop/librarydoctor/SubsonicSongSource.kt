package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.Track

/** The songs of the server signed in to, within one music folder ([musicFolderId]) or all. */
class SubsonicSongSource(
    private val client: SubsonicClient,
    private val musicFolderId: String? = null,
) : SongSource {

    /** With null every song, a page of [PAGE] at a time; otherwise the songs of that album. */
    override suspend fun loadTracks(folderIdOrAlbumId: String?): List<Track> {
        if (folderIdOrAlbumId != null) return client.loadAlbumWithTracks(folderIdOrAlbumId).second
        val tracks = mutableListOf<Track>()
        while (true) {
            val page = client.search("", 0, 0, PAGE, folderId = musicFolderId, songOffset = tracks.size).tracks
            tracks += page
            if (page.size < PAGE) return tracks.distinctBy { it.id }
        }
    }

    override suspend fun getScanStatus(): ScanStatus = client.getScanStatus3()

    /** Titles of the server's songs at [paths] (as the server names them), from one listing. */
    override suspend fun findFileTitles(paths: List<String>): Map<String, String> {
        if (paths.isEmpty()) return emptyMap()
        val wanted = paths.toSet()
        return loadTracks(null).mapNotNull { track -> track.path?.takeIf { it in wanted }?.let { it to track.title } }.toMap()
    }

    /** False while the server scans its library; a server that can't tell counts as ready. */
    override suspend fun isLibraryReady(): Boolean = client.getScanStatus()?.scanning != true

    private companion object {
        const val PAGE = 500
    }
}
