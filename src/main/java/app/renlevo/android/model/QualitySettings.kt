package app.renlevo.android.model

/**
 * Quality asked of the server: when streaming on an unmetered or a metered network, for
 * downloads, and away from home ([remote]; null: as on an unmetered network).
 */
data class QualitySettings(
    val unmetered: AudioQuality = AudioQuality.ORIGINAL,
    val metered: AudioQuality = AudioQuality.KBPS_192,
    val downloads: AudioQuality = AudioQuality.ORIGINAL,
    val remote: AudioQuality? = null,
    /** Ask the server to transcode even at the original tier. */
    val transcodeOnStream: Boolean = false,
)
