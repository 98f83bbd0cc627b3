package app.renlevo.android.model

/** Limits of the cache and download settings, and the defaults of the sound settings. */
object ByteSizes {
    private const val MIB = 1024L * 1024L

    const val DEFAULT_CACHE_LIMIT = 2048 * MIB
    val CACHE_LIMIT_RANGE = 256 * MIB..65536 * MIB

    const val DEFAULT_DOWNLOAD_SLOTS = 3
    val DOWNLOAD_SLOTS_RANGE = 1..6

    /** The cache limit held to [CACHE_LIMIT_RANGE]; null gives the default. */
    fun of(bytes: Long?): Long =
        bytes?.coerceIn(CACHE_LIMIT_RANGE.first, CACHE_LIMIT_RANGE.last) ?: DEFAULT_CACHE_LIMIT

    /** The number of downloads run at once, held to [DOWNLOAD_SLOTS_RANGE]; null gives the default. */
    fun downloadSlots(count: Int?): Int =
        count?.coerceIn(DOWNLOAD_SLOTS_RANGE.first, DOWNLOAD_SLOTS_RANGE.last) ?: DEFAULT_DOWNLOAD_SLOTS

    /** ReplayGain off, no preamp, peaks kept below full scale. */
    fun defaultReplayGain(): ReplayGainSettings =
        ReplayGainSettings(mode = ReplayGainMode.OFF, preampDb = 0f, preventClipping = true, fallbackDb = 0f)

    /** A flat equalizer, switched off. */
    fun defaultEqualizer(): EqualizerSettings = EqualizerSettings()

    fun defaultKaraoke(): KaraokeMode = KaraokeMode.LINE_ONLY
}
