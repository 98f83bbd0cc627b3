/*
 * Lists the editable tag fields, each with a display label and a fixed serial name for
 * kotlinx.serialization. The companion sets group the fields by role. readOnly holds snapshot
 * fields that the restore path in PairedWindowKt leaves out of both its write set and its clear
 * set. clearable names the three fields that may be cleared.
 */
package app.renlevo.desktop.librarydoctor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The tag fields the Library Doctor tag editor surfaces.
 *  Serializable via stable names. */
@Serializable
enum class TagField(val displayLabel: String) {
    /**
     * Stored data holds these serial names, not the constant names, so changing one stops older
     * data from decoding.
     */
    @SerialName("title") TITLE("Title"),
    @SerialName("artist") ARTIST("Artist"),
    @SerialName("album") ALBUM("Album"),
    @SerialName("albumArtist") ALBUM_ARTIST("Album artist"),
    @SerialName("genre") GENRE("Genre"),
    @SerialName("year") YEAR("Year"),
    @SerialName("trackNumber") TRACK_NUMBER("Track number"),
    @SerialName("discNumber") DISC_NUMBER("Disc number"),
    @SerialName("releaseDate") RELEASE_DATE("Release date"),
    @SerialName("musicBrainzAlbumID") MUSICBRAINZ_ALBUM_ID("MusicBrainz album ID"),
    @SerialName("compilation") COMPILATION("Compilation"),
    @SerialName("albumVersion") ALBUM_VERSION("Album version"),

    // Additional common fields.
    @SerialName("trackTotal") TRACK_TOTAL("Track total"),
    @SerialName("discTotal") DISC_TOTAL("Disc total"),
    /**
     * Has the same label "Year" as YEAR, so only the constant and its serial name tell the two
     * apart. It also belongs to readOnly.
     */
    @SerialName("yearTag") YEAR_TAG("Year"),

    // Read-only snapshot fields; the restore path skips them.
    @SerialName("originalDate") ORIGINAL_DATE("Original date"),
    @SerialName("albumArtistAlias") ALBUM_ARTIST_ALIAS("Album artist (other tag)"),
    @SerialName("albumArtists") ALBUM_ARTISTS("Album artists"),
    @SerialName("artists") ARTISTS("Artists");

    /**
     * The restore path skips a readOnly field even when a journal entry records old or new values
     * for it.
     */
    companion object {
        /** Read-only snapshot fields. */
        val readOnly: Set<TagField> = setOf(
            YEAR_TAG, ORIGINAL_DATE, ALBUM_ARTIST_ALIAS, ALBUM_ARTISTS, ARTISTS,
        )

        /** Fields that may be cleared. */
        val clearable: Set<TagField> = setOf(RELEASE_DATE, MUSICBRAINZ_ALBUM_ID, ALBUM_VERSION)
    }
}
