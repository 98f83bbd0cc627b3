package app.renlevo.desktop.data

import kotlinx.serialization.Serializable

/**
 * A single play-history entry. Only the play time and title are required.
 */
@Serializable
data class RecordedPlay(
    val playedAtMs: Long,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val durationSeconds: Int? = null,
)
