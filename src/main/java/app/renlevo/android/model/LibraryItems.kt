/*
 * The library's data as the server reports it: albums, artists, playlists, genres, folders, radio
 * stations, and the search results and info bundles built from them. The types marked
 * @Serializable can be written to and read from JSON with kotlinx.serialization. Their optional
 * fields default to null or an empty list, so JSON without those keys still decodes. Album and
 * Artist derive their starred state and their sort name from these raw fields.
 */
package app.renlevo.android.model

import app.renlevo.android.api.RadioTrackInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One credited artist; id is null when the server gives the name alone.
 */
@Serializable
data class ArtistCredit(val name: String, val id: String? = null)

/**
 * A name credited under a role; id is null when the server gives none.
 */
@Serializable
data class RoleCredit(val role: String, val name: String, val id: String? = null)

@Serializable
enum class ExplicitStatus {
    UNKNOWN,
    EXPLICIT,
    CLEAN;

    /**
     * The value is lowercased first, so "Clean" gives CLEAN too; null or any other word gives
     * UNKNOWN.
     */
    companion object {
        /** OpenSubsonic sends "explicit", "clean" or nothing. */
        fun fromValue(value: String?): ExplicitStatus = when (value?.lowercase()) {
            "explicit" -> EXPLICIT
            "clean" -> CLEAN
            else -> UNKNOWN
        }
    }
}

@Serializable
data class Album(
    val id: String,
    val name: String,
    val artist: String? = null,
    val artistId: String? = null,
    val coverArtId: String? = null,
    val year: Int? = null,
    /** Release date as YYYYMMDD, month and day 00 when unknown. */
    val date: Int? = null,
    val version: String? = null,
    val genre: String? = null,
    val songCount: Int? = null,
    val duration: Int? = null,
    val playCount: Int? = null,
    /** When it was last played, as ISO-8601. */
    val played: String? = null,
    val created: String? = null,
    val starredAt: String? = null,
    val userRating: Int? = null,
    val sortName: String? = null,
    val artistCredits: List<ArtistCredit> = emptyList(),
    val releaseTypes: List<String> = emptyList(),
    val moods: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val labels: List<String> = emptyList(),
    val explicitStatus: ExplicitStatus = ExplicitStatus.UNKNOWN,
    val isCompilation: Boolean = false,
    val musicBrainzId: String? = null,
    val releaseGroupRef: String? = null,
) {
    /**
     * Only the presence of a starred time counts; the time itself is not parsed.
     */
    val isStarred: Boolean get() = starredAt != null

    /** The name to sort by: the server's sort name when it gave one. */
    val sortKey: String get() = sortName?.takeIf { it.isNotBlank() } ?: name

    /**
     * The server's credit list when it sent one; otherwise a single credit built from artist and
     * artistId, and empty when there is no artist either.
     */
    val creditLine: List<ArtistCredit>
        get() = artistCredits.ifEmpty { artist?.let { listOf(ArtistCredit(it, artistId)) } ?: emptyList() }
}

@Serializable
data class Artist(
    val id: String,
    val name: String,
    val albumCount: Int? = null,
    val songCount: Int? = null,
    val coverArtId: String? = null,
    val starredAt: String? = null,
    val musicBrainzId: String? = null,
    val sortName: String? = null,
    val userRating: Int? = null,
    val roles: List<String> = emptyList(),
) {
    val isStarred: Boolean get() = starredAt != null

    /**
     * A blank sort name counts as none: a sortName of "  " sorts by name.
     */
    val sortKey: String get() = sortName?.takeIf { it.isNotBlank() } ?: name
}

@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val comment: String? = null,
    val owner: String? = null,
    val songCount: Int? = null,
    val duration: Int? = null,
    val isPublic: Boolean? = null,
    val created: String? = null,
    val changed: String? = null,
    val coverArtId: String? = null,
    val readonly: Boolean? = null,
)

/**
 * Counts are null when the server omits them; GenreCategory sorts a null count as 0.
 */
@Serializable
data class Genre(val name: String, val albumCount: Int? = null, val songCount: Int? = null)

@Serializable
data class MusicFolder(val id: String, val name: String)

data class DirectoryEntry(val id: String, val title: String, val coverArtId: String? = null)

/**
 * A kind the search found nothing of stays an empty list.
 */
data class SearchResults(
    val artists: List<Artist> = emptyList(),
    val albums: List<Album> = emptyList(),
    val tracks: List<Track> = emptyList(),
)

data class AlbumWithTracks(val album: Album, val tracks: List<Track>)

data class ArtistWithAlbums(val artist: Artist, val albums: List<Album>)

/** What the server knows of an artist that the downloaded files don't carry. */
data class ArtistFacts(val coverArtId: String? = null, val sortName: String? = null)

@Serializable
data class RadioStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val homePageUrl: String? = null,
    val coverArt: String? = null,
    /** Icon URL found on the station's homepage, for a station without [coverArt]. */
    @Transient val favicon: String? = null,
    // What the stream announces while it plays; filled by the player, never stored.
    @Transient val nowPlayingArtist: String? = null,
    @Transient val nowPlayingTitle: String? = null,
    @Transient val trackArtworkUrl: String? = null,
    @Transient val trackInfo: RadioTrackInfo? = null,
)

data class Share(val id: String, val url: String, val description: String? = null)

/**
 * Each field is null when the server has no value for it.
 */
data class AlbumInfo(val notes: String?, val musicBrainzId: String?, val lastFmUrl: String?, val imageUrl: String?)

data class ArtistInfo(
    val biography: String?,
    val musicBrainzId: String?,
    val lastFmUrl: String?,
    val imageUrl: String?,
    val similarArtist: List<Artist> = emptyList(),
)
