package app.renlevo.android.model

/** How the active lyric line is highlighted: as a whole, or word by word as it is sung. */
enum class KaraokeMode(val label: String) {
    LINE_ONLY("Whole line"),
    WORD_BY_WORD("Word by word"),
}

/** A second, smaller line under each lyric line. */
enum class LyricsSecondaryLine {
    OFF,

    /** The line in Latin letters, for scripts the listener may not read. */
    ROMANIZATION,
}

/** Size of the lyric lines; [key] is the stored value. */
enum class LyricsTextSize(val key: String, val lineSpacingDp: Int) {
    SMALL("small", 10),
    DEFAULT("medium", 14),
    LARGE("large", 18);

    companion object {
        fun defaultValue(): LyricsTextSize = DEFAULT

        /** The size stored under [key]; the default when the key is missing or unknown. */
        fun fromKey(key: String?): LyricsTextSize = entries.firstOrNull { it.key == key } ?: defaultValue()
    }
}

/** Colour of the active lyric line: the accent ([DEFAULT]) or white; [key] is the stored value. */
enum class LyricsActiveLineColor(val key: String) {
    DEFAULT("accent"),
    WHITE("white");

    companion object {
        fun defaultValue(): LyricsActiveLineColor = DEFAULT

        /** The colour stored under [key]; the default when the key is missing or unknown. */
        fun fromKey(key: String?): LyricsActiveLineColor = entries.firstOrNull { it.key == key } ?: defaultValue()
    }
}

/**
 * How lyric lines move when the active line changes. [springStiffness] drives the scroll and
 * scale springs (null: lines jump), [colorFadeMs] the colour change. Stored by name.
 */
enum class LyricsAnimationSpeed(val springStiffness: Float?, val springDampingRatio: Float, val colorFadeMs: Int) {
    /** Smooth, unhurried springs. */
    DEFAULT(200f, 0.85f, 450),
    FAST(1500f, 1f, 150),
    INSTANT(null, 1f, 0);

    /** Length of the colour fade in milliseconds; null when lines change without animation. */
    fun animationDuration(): Int? = colorFadeMs.takeIf { springStiffness != null }

    companion object {
        fun defaultValue(): LyricsAnimationSpeed = DEFAULT

        /** The speed stored under [key] (its name); the default when it is missing or unknown. */
        fun fromKey(key: String?): LyricsAnimationSpeed = entries.firstOrNull { it.name == key } ?: defaultValue()

        /** The speed to animate with: none at all while the desktop asks for reduced motion. */
        fun resolve(speed: LyricsAnimationSpeed, reducedMotion: Boolean): LyricsAnimationSpeed =
            if (reducedMotion) INSTANT else speed
    }
}
