package app.renlevo.android.api.enrich

/**
 * A track as Last.fm or ListenBrainz describe it: a play from the user's history, or a track
 * similar to another one.
 */
data class EnrichedTrack(
    val title: String,
    val artist: String,
    val album: String? = null,
    /** The largest cover image the service gives; empty when it gives none. */
    val coverArt: String = "",
    /** When it was played, in epoch milliseconds; 0 for a track that is no play (a similar track). */
    val playedAtMs: Long = 0L,
)
