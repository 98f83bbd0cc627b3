package app.renlevo.android.model

/** The rows of the track information panel, in display order. */
enum class TagField {
    TITLE,
    ARTIST,
    ALBUM_ARTIST,
    COMPOSER,
    ALBUM,
    TRACK,
    YEAR,
    ORIGINAL_DATE,
    GENRE,
    GENRES,
    DURATION,
    BPM,
    RATING,
    PLAYS,
    COMMENT,
    GROUPING,
    MOODS,
    FORMAT,
    BITRATE,
    DOWNLOAD_QUALITY,
    MEASURED_BITRATE,
    SAMPLE_RATE,
    BIT_DEPTH,
    CHANNELS,
    SIZE,
    PATH,
    MUSICBRAINZ,
    ISRC,
    TRACK_GAIN,
    ALBUM_GAIN,
    TRACK_PEAK,
    FAVOURITE,
    DOWNLOADED,
}

enum class SectionType {
    TRACK,
    COMMENT,
    TAGS,
    FILE,
    IDENTIFIERS,
    REPLAY_GAIN,
    ON_THIS_DEVICE,
}

/** One row; a comment spans the full width without a label. */
data class TagEntry(val field: TagField, val value: String, val isComment: Boolean = false) {
    val fullWidth: Boolean get() = isComment
}

data class MetadataSection(val type: SectionType, val entries: List<TagEntry>)

object GenreHelper {
    fun isMultiGenre(genres: List<String>): Boolean = genres.size > 1

    /** The genres joined for display; null when there are none. */
    fun joinGenres(genres: List<String>): String? = genres.joinToString(", ").takeIf { it.isNotBlank() }
}

object TrackTitleResolver {
    private val suffix = Regex("""\s*[(\[][^)\]]*[)\]]\s*$""")

    /** The title to search similar songs by: without a trailing "(Remastered)"-style part; null when blank. */
    fun resolve(track: Track): String? {
        var title = track.title.trim()
        while (suffix.containsMatchIn(title)) title = title.replace(suffix, "").trim()
        return title.ifBlank { track.title.trim() }.takeIf { it.isNotBlank() }
    }
}

object CreditFormatter {
    /** The credited names as one line, e.g. "A, B & C". */
    fun format(credits: List<ArtistCredit>): String {
        val names = credits.map { it.name.trim() }.filter { it.isNotEmpty() }
        return if (names.size <= 1) names.firstOrNull().orEmpty()
        else names.dropLast(1).joinToString(", ") + " & " + names.last()
    }

    /** A radio stream put in the queue: its id is the stream's address. */
    fun isLiveStream(track: Track): Boolean = track.id.startsWith("http://") || track.id.startsWith("https://")
}
