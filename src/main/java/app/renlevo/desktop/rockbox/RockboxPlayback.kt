package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track
import java.io.File

/**
 * Plays the files on the player in the app: each audio file becomes a [Track] whose id is the
 * file's URI, which the hub plays as a local file (not a server stream, and not a server play).
 * Artist and album come from the `Artist/Album/` folders, title and number from the file name.
 */
object RockboxPlayback {

    /** The tracks of an album folder, in the order the album's page lists them (by file name). */
    fun albumTracks(item: RockboxAlbumItem): List<Track> =
        MusicLibrary.audioFiles(item.folder).sortedBy { it.name }.map { trackOf(it, item.artist, item.album) }

    /** The tracks of the songs found on the player. */
    fun rowTracks(rows: List<FileTarget>): List<Track> = rows.map { trackOf(it.file, it.artist, it.album, it.title, it.track) }

    /** The tracks a playlist on the player lists that are there, in its order. */
    fun entryTracks(entry: PlaylistEntry, library: MusicLibrary): List<Track> =
        entry.files(library)
            .filter { it.isFile }
            .map { trackOf(it, it.parentFile?.parentFile?.name, it.parentFile?.name) }

    private fun trackOf(
        file: File,
        artist: String?,
        album: String?,
        title: String = TextNormalizer.titleFromFileName(file.name),
        number: Int? = TagRepairer.parseTrackNumber(file.nameWithoutExtension),
    ): Track = Track(
        id = file.toPath().toUri().toString(),
        title = title,
        album = album,
        artist = artist,
        trackNumber = number,
        suffix = file.extension.lowercase(),
        size = file.length(),
        path = file.absolutePath,
    )
}
