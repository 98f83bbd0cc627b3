package app.renlevo.android.model

/**
 * What a player of the same account plays, as the server reports it: the [track], the player's
 * [deviceName], its [status] ("playing", "paused", ...) and the [position] in milliseconds.
 *
 * The now-playing ping: sent when a track starts, when playback resumes and every two minutes
 * while it plays, so the server and the linked services show what is playing.
 */
data class NowPlaying(
    val track: Track,
    val deviceName: String?,
    val status: String?,
    val position: Long?,
) {
    /** Why a ping goes out. */
    enum class Reason { TRACK_START, RESUME, REFRESH }

    object Ping {
        /** One ping: the track, why it is sent and how far into the track playback is. */
        data class Payload(val trackId: String, val reason: Reason, val positionMs: Long) {
            val positionSeconds: Long get() = positionMs / 1000L
        }

        /** The ping for [trackId] at [positionMs]; a negative position counts as the start. */
        fun create(trackId: String, reason: Reason, positionMs: Long): Payload =
            Payload(trackId, reason, positionMs.coerceAtLeast(0L))
    }
}
