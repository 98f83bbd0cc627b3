/*
 * Turns counts and second totals into short display strings for tracks and durations.
 */
package app.renlevo.desktop.scenes

internal object TrackFormatter {

    /**
     * Counts other than one use grouped digits, e.g. 1200 gives 1,200 tracks in an English locale.
     */
    fun formatTrackCount(count: Int?): String? = when (count) {
        null -> null
        1 -> "1 track"
        else -> "%,d tracks".format(count)
    }

    fun formatDuration(seconds: Int?): String? {
        if (seconds == null || seconds <= 0) return null
        val hours = seconds / 3600
        // Seconds below a full minute are dropped: 3725 gives 1 hr 2 min.
        val minutes = seconds.rem(3600) / 60
        return if (hours > 0) "$hours hr $minutes min" else "$minutes min"
    }

    fun formatClock(total: Int?): String {
        // Null and negative totals print as 0:00; 3725 gives 1:02:05.
        val seconds = (total ?: 0).coerceAtLeast(0)
        val hours = seconds / 3600
        val minutes = seconds.rem(3600) / 60
        val remainder = seconds.rem(60)
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, remainder)
        } else {
            "%d:%02d".format(minutes, remainder)
        }
    }
}
