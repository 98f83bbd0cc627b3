package app.renlevo.android.model

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The crossfade policy: whether a fade may start, what to log when not, and the volume curve. */
object CoverArtOption {
    /** Why a crossfade does not start now. */
    enum class BlockReason(val text: String) {
        DISABLED("crossfade is off"),
        DIRECT_PLAYBACK("direct playback leaves the samples untouched"),
        LIVE_STREAM("a live stream has no end to fade from"),
        REPEAT_ONE("repeat-one plays the same song again"),
        NO_SUCCESSOR("no song follows"),
        UNKNOWN_LENGTH("the song's length is unknown"),
        TOO_SHORT("the song is shorter than two fades"),
        NOT_IN_WINDOW("the end is not near yet"),
        NOT_PLAYING("nothing plays"),
        ALREADY_TRIGGERED("this song was already handled"),
        RECOVERING("the stream is being recovered"),
        SLEEP_TIMER("the sleep timer pauses at the end of this song"),
        NO_TAIL_SOURCE("there is no local copy of the song to fade out from"),
    }

    /** The first reason that blocks a crossfade under [c], or null when it may start. */
    fun blockReason(c: CrossfadeConditions): BlockReason? {
        val fadeMs = (c.fadeDurationSec * 1000f).toLong()
        return when {
            !c.enabled -> BlockReason.DISABLED
            c.directPlayback -> BlockReason.DIRECT_PLAYBACK
            c.isLiveStream -> BlockReason.LIVE_STREAM
            c.isRepeatOne -> BlockReason.REPEAT_ONE
            !c.successorAvailable && !c.playlistWrapped -> BlockReason.NO_SUCCESSOR
            c.durationMs <= 0L -> BlockReason.UNKNOWN_LENGTH
            c.durationMs < 2 * fadeMs -> BlockReason.TOO_SHORT
            !c.inWindow -> BlockReason.NOT_IN_WINDOW
            !c.isPlaying -> BlockReason.NOT_PLAYING
            c.alreadyTriggered -> BlockReason.ALREADY_TRIGGERED
            c.isRecoveringStall -> BlockReason.RECOVERING
            c.sleepAtTrackEndArmed -> BlockReason.SLEEP_TIMER
            !c.tailSourceAvailable -> BlockReason.NO_TAIL_SOURCE
            else -> null
        }
    }

    /**
     * Whether a block is worth a log line: only when a crossfade was due (on, in the window,
     * playing) and was refused for a reason the user may not expect.
     */
    fun shouldReport(c: CrossfadeConditions, reason: BlockReason): Boolean =
        c.enabled && c.inWindow && c.isPlaying && reason in setOf(
            BlockReason.DIRECT_PLAYBACK,
            BlockReason.RECOVERING,
            BlockReason.SLEEP_TIMER,
            BlockReason.NO_TAIL_SOURCE,
            BlockReason.TOO_SHORT,
        )

    fun describeBlock(c: CrossfadeConditions, reason: BlockReason, title: String): String =
        "[crossfade] no crossfade out of \"$title\" with ${c.remainingMs}ms left: ${reason.text}"

    /** A deck's volume: the user's [volume], a [trim] and the fade [gain], held to 0..1. */
    fun deckVolume(volume: Float, trim: Float, gain: Float): Float = (volume * trim * gain).coerceIn(0f, 1f)

    /**
     * Equal-power gains at [progress] 0..1 of the fade: the first falls from 1 to 0 (the deck
     * carrying the old song's tail), the second rises from 0 to 1 (the main player's new song);
     * their powers add up to 1 all the way.
     */
    fun equalPowerGains(progress: Double): Pair<Double, Double> {
        val p = progress.coerceIn(0.0, 1.0)
        return cos(p * PI / 2) to sin(p * PI / 2)
    }
}
