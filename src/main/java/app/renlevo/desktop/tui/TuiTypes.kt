package app.renlevo.desktop.tui

/** How a status-line message reads: news, or something that went wrong. */
enum class StatusKind {
    ORDINARY,
    TROUBLE,
}

/** The screens of the terminal client, in the order its number keys reach them. */
enum class ScreenId(val title: String) {
    BROWSE("Browse"),
    NOW_PLAYING("Now Playing"),
    LISTENING("Listening"),
    DOWNLOADS("Downloads"),
}

/** One lyric line laid out for a width: its [index] in the lyrics, the display [row] it starts on, and its wrapped [segments]. */
data class WrappedLine(val index: Int, val row: Int, val segments: List<String>)

/** Widths shared by the client's screens. */
object TextLayout {
    /**
     * The width of a centred panel's text on a screen [screenWidth] columns wide: four columns of
     * border and padding and two of margin on each side are kept free, and no less than 20.
     */
    fun panelWidth(screenWidth: Int): Int = (screenWidth - 8).coerceAtLeast(20)
}
