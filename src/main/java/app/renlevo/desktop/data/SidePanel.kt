package app.renlevo.desktop.data

/** Which side panel, if any, is shown next to the content area. */
enum class SidePanel {
    /**
     * NONE means no panel is shown; at most one panel is open at a time.
     */
    NONE,
    QUEUE,
    LYRICS
}
