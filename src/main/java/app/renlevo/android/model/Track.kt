package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * Only id and title lack defaults, so decoding needs just those keys.
 */
@Serializable
data class Track(
    val id: String,
    val title: String,
    val album: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArtId: String? = null,
    val trackNumber: Int? = null,
    val discNumber: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    val genres: List<String> = emptyList(),
    val albumArtist: String? = null,
    val albumArtistId: String? = null,
    val duration: Int? = null,
    val bitRate: Int? = null,
    val contentType: String? = null,
    val suffix: String? = null,
    val size: Long? = null,
    val playCount: Int? = null,
    val playedAt: String? = null,
    val starredAt: String? = null,
    val userRating: Int? = null,
    val created: String? = null,
    // Work + movement metadata.
    val workName: String? = null,
    val movementNumber: Int? = null,
    val movementNames: List<String> = emptyList(),
    val groupings: List<String> = emptyList(),
    // ReplayGain (dB).
    val replayGainTrackDb: Float? = null,
    val replayGainAlbumDb: Float? = null,
    val replayGainTrackPeak: Float? = null,
    val bpm: Int? = null,
    val samplingRate: Int? = null,
    val bitDepth: Int? = null,
    val channelCount: Int? = null,
    // Extended credits + local file path.
    val isrc: List<String> = emptyList(),
    val originalReleaseYear: Int? = null,
    val credits: List<ArtistCredit> = emptyList(),
    val contributors: List<RoleCredit> = emptyList(),
    val displayComposer: String? = null,
    val comment: String? = null,
    val moods: List<String> = emptyList(),
    val musicBrainzId: String? = null,
    val path: String? = null,
    val explicitStatus: ExplicitStatus = ExplicitStatus.UNKNOWN,
) {
    // Starred state is derived only from starredAt being present; there is no separate flag to
    // keep in sync.
    val isStarred: Boolean get() = starredAt != null

    /** Contributors filtered to roles that map to the composer slot. Case
     *  is normalised so 'Composer' and 'composer' both match. */
    val composers: List<ArtistCredit>
        get() = contributors
            .filter { it.role.equals("composer", ignoreCase = true) }
            .map { ArtistCredit(name = it.name, id = it.id) }

    /**
     * Returns every genre tag attached to the track, with a fallback to the
     * scalar `genre` field when the `genres` list has no usable entries.
     * Blank strings are filtered out so the caller can iterate directly.
     */
    val genresList: List<String>
        get() = genres.filter { it.isNotBlank() }.ifEmpty {
            // Blank genre entries are dropped before the fallback, so genres ["", " "] with genre
            // "Jazz" yields ["Jazz"], while genres ["Rock"] ignores genre entirely. A blank or
            // null genre gives an empty list.
            listOfNotNull(genre?.takeIf { it.isNotBlank() })
        }

    /** Artist credits, falling back to the single `artist` / `artistId`
     *  pair when no credits are present. */
    val creditLine: List<ArtistCredit>
        get() = credits.ifEmpty {
            // Any non-empty credits list wins outright. Without an artist name no credit is built,
            // even when artistId is set, and a null artistId is carried into the credit.
            artist?.let { listOf(ArtistCredit(it, artistId)) } ?: emptyList()
        }
}
