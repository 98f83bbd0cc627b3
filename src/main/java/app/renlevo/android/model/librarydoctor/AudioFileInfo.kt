package app.renlevo.android.model.librarydoctor

/**
 * What the Library Doctor read from one song file: its path relative to the music folder ('/'
 * separators), its real format, its tags, its embedded pictures (how many, the SHA-256 and MIME
 * type of the first), the M4A release-date atom and the file's modification time.
 */
data class AudioFileInfo(
    val trackId: String,
    val filePath: String,
    val format: FileFormat,
    val tags: Map<StandardKey, String>,
    val pictureCount: Int = 0,
    val pictureChecksum: String? = null,
    val pictureMimeType: String? = null,
    val originalReleaseDate: String? = null,
    val lastModifiedMillis: Long? = null,
)

/** How reading one song of the server from the music folder went. */
sealed class ScanOutcome {
    /** The file was found and read. */
    data class Ok(val info: AudioFileInfo) : ScanOutcome()

    /** No file for the song was found under the music folder. */
    data object Missing : ScanOutcome()

    /** The file is of a format the Library Doctor can't read; [reason] names it when known. */
    data class Failed(val ext: String, val reason: String? = null) : ScanOutcome()

    /** Reading the file failed. */
    data class Error(val message: String) : ScanOutcome()
}

/** The audio formats a song file can really be, whatever its extension says. */
enum class FileFormat {
    FLAC, MP3, M4A, OGG_VORBIS, OPUS, SPEEX, WAV, AIFF, APE, WAVPACK, MUSEPACK, TRUE_AUDIO, WMA,
    OGG_FLAC, DSF, DSDIFF, MATROSKA, ADTS,
}

/** The tags the checks compare, under the names the tag editor stores them by. */
enum class StandardKey(val key: String) {
    TITLE("title"),
    ARTIST("artist"),
    ALBUM("album"),
    ALBUM_ARTIST("albumArtist"),
    GENRE("genre"),
    YEAR("year"),
    TRACK_NUMBER("trackNumber"),
    DISC_NUMBER("discNumber"),
    RELEASE_DATE("releaseDate"),
    MUSICBRAINZ_ALBUM_ID("musicBrainzAlbumID"),
    COMPILATION("compilation"),
    ALBUM_VERSION("albumVersion"),
    TRACK_TOTAL("trackTotal"),
    DISC_TOTAL("discTotal"),
    ORIGINAL_DATE("originalDate"),
}
