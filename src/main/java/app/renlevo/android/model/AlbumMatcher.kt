package app.renlevo.android.model

import kotlin.math.abs

/**
 * Finds the same songs of an album under new ids, after a server re-scan gave its tracks other
 * ids: two tracks match when album, title and artist read the same once normalized, and disc,
 * track number and length agree wherever both sides know them.
 */
object AlbumMatcher {
    /** Lengths (seconds) this far apart still count as the same recording. */
    private const val DURATION_TOLERANCE_SECONDS = 2

    /** The fields compared; [id] is the track id on its side. */
    data class AlbumTrack(
        val id: String,
        val title: String,
        val album: String,
        val artist: String,
        val albumArtist: String?,
        val trackNumber: Int?,
        val discNumber: Int?,
        val duration: Int?,
    ) {
        companion object {
            fun of(track: Track): AlbumTrack = AlbumTrack(
                track.id,
                track.title,
                track.album ?: "",
                track.artist ?: "",
                track.albumArtist,
                track.trackNumber,
                track.discNumber,
                track.duration,
            )
        }
    }

    /** A downloaded track and the current track it is. */
    data class Match(val downloadedId: String, val trackId: String)

    /** [text] in lower case, with runs of anything but letters and digits as one space, trimmed. */
    fun normalize(text: String): String =
        text.lowercase().map { if (it.isLetterOrDigit()) it else ' ' }.joinToString("")
            .split(' ').filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Pairs each of [downloaded] with the first not yet taken of [current] that is the same song.
     * Each current track is used at most once, so duplicates on one side can't both claim it.
     */
    fun match(current: List<AlbumTrack>, downloaded: List<AlbumTrack>): List<Match> {
        val taken = HashSet<String>()
        return downloaded.mapNotNull { old ->
            val found = current.firstOrNull { it.id !in taken && sameSong(it, old) } ?: return@mapNotNull null
            taken += found.id
            Match(old.id, found.id)
        }
    }

    private fun sameSong(a: AlbumTrack, b: AlbumTrack): Boolean =
        normalize(a.album) == normalize(b.album) &&
            normalize(a.title) == normalize(b.title) &&
            // The album artist when both have one, else the track artist.
            (if (a.albumArtist != null && b.albumArtist != null) normalize(a.albumArtist) == normalize(b.albumArtist)
            else normalize(a.artist) == normalize(b.artist)) &&
            agree(a.discNumber, b.discNumber) &&
            agree(a.trackNumber, b.trackNumber) &&
            (a.duration == null || b.duration == null || abs(a.duration - b.duration) <= DURATION_TOLERANCE_SECONDS)

    private fun agree(a: Int?, b: Int?): Boolean = a == null || b == null || a == b
}
