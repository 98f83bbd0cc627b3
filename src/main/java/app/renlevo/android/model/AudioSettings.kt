package app.renlevo.android.model

/**
 * The local engine's output: its network buffer in milliseconds ([bufferSize]) and how
 * carefully it resamples.
 */
data class AudioSettings(
    val bufferSize: Int = 3000,
    val resampleQuality: ResampleQuality = ResampleQuality.STANDARD,
) {
    /** Which sample format the output is asked for. */
    enum class OutputFormat {
        /** The mixer's format, with volume, ReplayGain and equalizer applied. */
        MIXED,

        /** The source's own format, untouched. */
        SOURCE,
    }

    enum class ResampleQuality { FAST, STANDARD, BEST }

    /** Bit-perfect playback asks for the source's own format. */
    fun outputFormat(bitPerfect: Boolean): OutputFormat = if (bitPerfect) OutputFormat.SOURCE else OutputFormat.MIXED
}
