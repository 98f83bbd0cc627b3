package app.renlevo.android.model

/** The app-wide text size, in percent of the normal size. */
object TextSizeScale {
    val PERCENT_RANGE = 80..150

    /** The size held to [PERCENT_RANGE]. */
    fun from(percent: Int): Int = percent.coerceIn(PERCENT_RANGE.first, PERCENT_RANGE.last)
}
