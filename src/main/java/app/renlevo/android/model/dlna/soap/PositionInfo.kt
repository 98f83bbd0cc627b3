package app.renlevo.android.model.dlna.soap

/** A renderer's answer to GetPositionInfo; a value it does not know is null. */
data class PositionInfo(
    /** `TrackURI`: what it is playing. */
    val trackUri: String?,
    /** `TrackDuration` in seconds. */
    val durationSeconds: Double?,
    /** `RelTime`: how far into the track it is, in seconds. */
    val positionSeconds: Double?,
) {
    val positionMs: Long? get() = positionSeconds?.let { (it * 1000).toLong() }

    val durationMs: Long? get() = durationSeconds?.let { (it * 1000).toLong() }
}
