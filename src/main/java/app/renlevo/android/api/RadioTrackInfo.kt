package app.renlevo.android.api

/** What a lookup found about the song a station plays: its album and cover. */
data class RadioTrackInfo(
    val album: String? = null,
    val artworkUrl: String? = null,
)
