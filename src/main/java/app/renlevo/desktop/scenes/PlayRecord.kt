/*
 * One play event: its time and title, with optional artist, album and duration in seconds, printed
 * as Play(...).
 */
package app.renlevo.desktop.scenes

import java.time.Instant

internal data class PlayRecord(
    val playedAt: Instant,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val durationSeconds: Int? = null,
) {
    override fun toString(): String =
        "Play(playedAt=$playedAt, title=$title, artist=$artist, album=$album, durationSeconds=$durationSeconds)"
}
