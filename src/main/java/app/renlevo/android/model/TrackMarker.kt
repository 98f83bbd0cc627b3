package app.renlevo.android.model

/**
 * A sign a track row shows before its number. [NONE] is the plain row: the number alone.
 */
enum class TrackMarker {
    NONE,
}

/** The play count a track row shows beside its duration. */
object PlayCountFormat {
    /** "1 play", "1,234 plays"; null for no count or none played. */
    fun format(playCount: Int?): String? = when {
        playCount == null || playCount <= 0 -> null
        playCount == 1 -> "1 play"
        else -> "%,d plays".format(playCount)
    }
}
