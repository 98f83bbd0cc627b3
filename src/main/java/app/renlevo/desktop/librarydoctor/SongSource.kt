package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.Track

/**
 * What the Library Doctor asks of the music server.
 */
interface SongSource {
    suspend fun loadTracks(folderIdOrAlbumId: String?): List<Track>
    suspend fun getScanStatus(): ScanStatus
    /**
     * Takes many file paths in one call rather than one request per path.
     */
    suspend fun findFileTitles(paths: List<String>): Map<String, String>
    suspend fun isLibraryReady(): Boolean
}
