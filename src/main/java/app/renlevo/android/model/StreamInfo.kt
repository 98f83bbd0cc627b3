package app.renlevo.android.model

/**
 * What a live stream tells: the station's name, the song it announces ([streamTitle]) and a
 * line to show under it ([description]).
 */
data class StreamInfo(
    val stationName: String,
    val streamTitle: String?,
    val description: String?,
) {
    /** True once the stream announces its songs. */
    fun isAvailable(): Boolean = streamTitle != null
}
