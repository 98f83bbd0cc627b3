package app.renlevo.android.model

/**
 * A playable item as the player presents it: a station's current song or a library track.
 * [radioId] is set for radio; [artworkUrl] is a full URL, [coverArtId] a server cover id.
 */
data class MediaItem2(
    val id: String,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val coverArtId: String? = null,
    val radioId: String? = null,
    val artworkUrl: String? = null,
    val subtitle: String? = null,
)
