package app.renlevo.android.model

/** What a crossfade decision looks at, read once per position tick. */
data class CrossfadeConditions(
    val enabled: Boolean,
    /** Bit-perfect playback: nothing may touch the samples. */
    val directPlayback: Boolean,
    val fadeDurationSec: Float,
    val durationMs: Long,
    val positionMs: Long,
    val successorAvailable: Boolean,
    /** The next song comes by wrapping round the queue. */
    val playlistWrapped: Boolean,
    val isRepeatOne: Boolean,
    val isLiveStream: Boolean,
    /** A local copy of the song is there to play its tail from. */
    val tailSourceAvailable: Boolean,
    val isPlaying: Boolean,
    /** A crossfade was already started or refused for this song. */
    val alreadyTriggered: Boolean,
    val isRecoveringStall: Boolean,
    val sleepAtTrackEndArmed: Boolean,
    /** Time the second deck needs to open and line up before the fade. */
    val transitionTimeoutMs: Long,
) {
    /** Milliseconds of the song left. */
    val remainingMs: Long get() = durationMs - positionMs

    /** True once the song is close enough to its end for the fade to be prepared. */
    val inWindow: Boolean get() = durationMs > 0L && remainingMs <= (fadeDurationSec * 1000f).toLong() + transitionTimeoutMs
}
