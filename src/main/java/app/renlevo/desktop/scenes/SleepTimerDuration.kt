package app.renlevo.desktop.scenes

/**
 * Sleep-timer durations offered in the menu.
 */
enum class SleepTimerDuration(val minutes: Int, val label: String) {
    /**
     * The menu lists entries in this declaration order.
     */
    M5(5, "5 Minutes"),
    M10(10, "10 Minutes"),
    M15(15, "15 Minutes"),
    M30(30, "30 Minutes"),
    M45(45, "45 Minutes"),
    H1(60, "1 Hour"),
    H2(120, "2 Hours"),
    H4(240, "4 Hours"),
    ;

    /**
     * No entry has null minutes, so a null argument finds nothing and returns null.
     */
    companion object {
        /** The duration whose minutes match [minutes], or null if none do. */
        fun findByMinutes(minutes: Int?): SleepTimerDuration? = entries.firstOrNull { it.minutes == minutes }
    }
}
