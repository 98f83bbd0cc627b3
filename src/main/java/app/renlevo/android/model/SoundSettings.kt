package app.renlevo.android.model

import kotlinx.serialization.Serializable

/** Crossfade between consecutive tracks: on or off, and the overlap in seconds. */
data class Crossfade(
    val enabled: Boolean = false,
    val seconds: Float = DEFAULT_SECONDS,
) {
    companion object {
        const val DEFAULT_SECONDS = 5f
        val RANGE = 1f..12f

        /** The overlap held to [RANGE]; a missing value or one that is not a number gives the default. */
        fun from(seconds: Float?): Float =
            seconds?.takeUnless { it.isNaN() }?.coerceIn(RANGE.start, RANGE.endInclusive) ?: DEFAULT_SECONDS
    }
}

/** Fade out on pause and in on play, over [durationSeconds]. */
data class AppearanceSettings(
    val enabled: Boolean,
    val durationSeconds: Double,
) {
    companion object {
        fun defaultValue(): AppearanceSettings = AppearanceSettings(enabled = false, durationSeconds = 0.5)
    }
}

/** Which ReplayGain tag sets the loudness: none, the track's, or the album's. */
enum class ReplayGainMode {
    OFF,
    TRACK,
    ALBUM,
}

/**
 * ReplayGain: the [mode], a [preampDb] added on top, whether to hold peaks below full scale, and
 * the gain for songs without tags ([fallbackDb]).
 */
data class ReplayGainSettings(
    val mode: ReplayGainMode,
    val preampDb: Float,
    val preventClipping: Boolean,
    val fallbackDb: Float,
)

/** An equalizer curve the user saved under a name of their own: ten band gains in dB. */
@Serializable
data class CustomEqualizerPreset(
    val name: String,
    val bandsDb: List<Float>,
)
