package app.renlevo.desktop

/** Which side panel, if any, is shown next to the content area. */
internal enum class SidePanel {
    /**
     * NONE means no panel is shown; at most one panel is open at a time.
     */
    NONE,
    QUEUE,
    LYRICS
}
