package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import java.io.File

// Audio files on the player, album folders and the matching album on the server.
object AudioFileUtils {

    // Extensions of the audio files Rockbox plays.
    val audioExtensions = setOf("mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "ape", "wv", "mpc", "aiff", "aif")

    // Cover image file names.
    val coverFileNames = setOf("cover.jpg", "cover.png", "cover.jpeg", "folder.jpg", "folder.png")

    // Returns every artist/album folder pair beneath file, skipping hidden folders.
    fun albumFolders(file: File): List<Pair<File, File>> = file.listFiles()
        .orEmpty()
        .toList()
        .filter { it.isDirectory && !it.name.startsWith(".") }
        .flatMap { artist ->
            artist.listFiles().orEmpty().toList()
                .filter { it.isDirectory && !it.name.startsWith(".") }
                .map { artist to it }
        }

    // Searches the server for album and prefers the entry whose normalized artist matches.
    suspend fun findAlbum(client: SubsonicClient, artist: String, album: String): Album? {
        // A failed search returns null instead of throwing.
        val results = runCatching { client.search(album, 0, 25, 0) }.getOrNull() ?: return null
        val targetAlbum = TextNormalizer.normalize(album)
        val targetArtist = TextNormalizer.normalize(artist)
        val candidates = results.albums.filter { TextNormalizer.normalize(it.name) == targetAlbum }
        // Artists match exactly, or by containment when the candidate's artist is non-empty; if none
        // match, the first title match is still returned.
        return candidates.firstOrNull { candidate ->
            val candidateArtist = TextNormalizer.normalize(candidate.artist.orEmpty())
            candidateArtist == targetArtist ||
                (candidateArtist.isNotEmpty() &&
                    (candidateArtist.contains(targetArtist) || targetArtist.contains(candidateArtist)))
        } ?: candidates.firstOrNull()
    }

    /**
     * Finds the Navidrome track id for a log entry, preferring an exact title + artist match, then title + a partial
     * artist match, then title + album, then a unique title-only match. Null if nothing confident is found.
     */
    suspend fun findTrackId(entry: TextNormalizer.ScrobbleEntry, client: SubsonicClient): String? {
        // A failed search returns null, so the entry counts as unmatched rather than as a
        // retryable failure, and no key is recorded for it.
        val search = runCatching { client.search(entry.title, artistCount = 0, albumCount = 0, songCount = 40) }
            .getOrNull() ?: return null
        val title = TextNormalizer.normalize(entry.title)
        val artist = TextNormalizer.normalize(entry.artist)
        val album = TextNormalizer.normalize(entry.album)
        // Only tracks whose normalized title matches exactly are candidates, and only within the
        // first 40 search results.
        val sameTitle = search.tracks.filter { TextNormalizer.normalize(it.title) == title }
        if (sameTitle.isEmpty()) return null

        // Exact title + artist.
        sameTitle.firstOrNull { normalizedArtist(it) == artist }?.let { return it.id }
        // Title + artist contains.
        if (artist.isNotEmpty()) {
            sameTitle.firstOrNull {
                val a = normalizedArtist(it)
                // The emptiness check matters because every string contains "", so an artist-less
                // track would otherwise match any artist.
                a.isNotEmpty() && (a.contains(artist) || artist.contains(a))
            }?.let { return it.id }
        }
        // Title + album.
        sameTitle.firstOrNull { TextNormalizer.normalize(it.album.orEmpty()) == album }?.let { return it.id }
        // A single unambiguous title match is still worth scrobbling.
        return sameTitle.singleOrNull()?.id
    }

    private fun normalizedArtist(track: Track): String = TextNormalizer.normalize(track.artist.orEmpty())
}
