package app.renlevo.desktop.scenes

/**
 * Returns the rows for the sleep-timer menu: a cancel row when a timer is
 * active, a "Start (…)" row for the current duration, "End of Track", then the
 * duration list. [onSelect] is fired with the selected length in minutes.
 */
fun buildSleepTimerMenu(
    isActive: Boolean,
    currentDurationMinutes: Int?,
    onCancel: () -> Unit,
    onSelect: (minutes: Int) -> Unit,
    onEndOfTrack: () -> Unit,
): List<MenuItem> =
    buildList {
        if (isActive) {
            add(MenuItem.ToggleItem("Cancel Sleep Timer") { onCancel() })
            add(MenuItem.Divider)
        }
        // Offer the current duration as the "Start (…)" row, followed by a divider.
        val current = SleepTimerDuration.findByMinutes(currentDurationMinutes)
        // The row appears only when the minutes match a listed duration. Null or unlisted values
        // skip it.
        if (current != null) {
            add(MenuItem.ToggleItem("Start (${current.label})") { onSelect(current.minutes) })
            add(MenuItem.Divider)
        }
        add(MenuItem.ToggleItem("End of Track") { onEndOfTrack() })
        SleepTimerDuration.entries.forEach { entry ->
            add(MenuItem.ToggleItem(entry.label) { onSelect(entry.minutes) })
        }
    }

/**
 * Formats a duration in milliseconds as a human-readable string.
 */
fun formatDuration(millis: Long): String {
    // Negative input clamps to zero, and the sub-second remainder is dropped. For example,
    // 3,725,000 ms gives 3725 s, shown as "1 hr 2 min" with the seconds omitted.
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return when {
        hours > 0 -> "$hours hr $minutes min"
        // Under one minute shows seconds, e.g. 59,999 ms gives "59 sec".
        minutes > 0 -> "$minutes min"
        else -> "$seconds sec"
    }
}
