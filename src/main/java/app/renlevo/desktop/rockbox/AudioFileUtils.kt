package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import java.io.File

private val skipNames = SkippedNames.all()

// Cover image file names.
private val coverFileNames = setOf("cover.jpg", "cover.png", "cover.jpeg", "folder.jpg", "folder.png")

// Returns every artist/album folder pair beneath file, skipping hidden folders.
private fun listArtistAlbums(file: File): List<Pair<File, File>> = file.listFiles()
    .orEmpty()
    .toList()
    .filter { it.isDirectory && !it.name.startsWith(".") }
    .flatMap { artist ->
        artist.listFiles().orEmpty().toList()
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .map { artist to it }
    }

// Searches the server for album and prefers the entry whose normalized artist matches.
private suspend fun searchAlbum(client: SubsonicClient, artist: String, album: String): Album? {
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
