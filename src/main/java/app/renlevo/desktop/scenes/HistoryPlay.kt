package app.renlevo.desktop.scenes

/** One row of play history. */
data class HistoryPlay(
    val title: String,
    val artist: String,
    val album: String?,
    /** Pre-formatted played-at label. */
    val playedAgo: String?,
    val imageUrl: String?,
)
