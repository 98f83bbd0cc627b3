package app.renlevo.android.model

/**
 * Pure model of the playback screen's time display. Clicking the time toggles the display
 * between the remaining time (shown as a negative value) and the total duration.
 */
enum class TimeDisplayMode {
    /** Default. Display time remaining (negative value, e.g. -2:15). */
    REMAINING,
    /** Display total song duration (positive value, e.g. 4:20). */
    TOTAL;

    companion object {
        /** Parse from storage; unknown / null values fall back to REMAINING (the default). */
        fun parse(value: String?): TimeDisplayMode =
            entries.firstOrNull {
                // The match is against constant names, trimmed and case-insensitive, so " total "
                // parses as TOTAL. Renaming a constant breaks stored values.
                it.name.equals(value?.trim(), ignoreCase = true)
            } ?: REMAINING
    }

    /** Toggle between REMAINING and TOTAL. */
    fun toggle(): TimeDisplayMode = when (this) {
        REMAINING -> TOTAL
        TOTAL -> REMAINING
    }

    /** User-facing description for accessibility / tooltips. */
    val description: String
        get() = when (this) {
            REMAINING -> "Showing time remaining. Click for total time."
            TOTAL -> "Showing total time. Click for time remaining."
        }

    /** Short content description for Compose semantics. */
    val contentDescription: String
        get() = when (this) {
            REMAINING -> "Time remaining, switch to total time"
            TOTAL -> "Total time, switch to time remaining"
        }

    /**
     * Returns the display value in milliseconds.
     * REMAINING mode returns a negative value (e.g. -137_000), TOTAL mode returns positive
     * (e.g. 260_000).
     *
     * @param elapsedMs Current playback position in milliseconds
     * @param totalMs Total song duration in milliseconds
     */
    fun displayValue(elapsedMs: Long, totalMs: Long): Long = when (this) {
        // The clamp applies before negation. For example, total 260_000 and elapsed 123_000 give
        // -137_000, and elapsed past total gives 0.
        REMAINING -> -(totalMs - elapsedMs).coerceAtLeast(0)
        // Elapsed is ignored here; a negative duration shows as 0.
        TOTAL -> totalMs.coerceAtLeast(0)
    }
}
