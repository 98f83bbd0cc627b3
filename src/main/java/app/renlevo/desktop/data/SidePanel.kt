package app.renlevo.desktop.data

/** The panel shown beside the content (or none); stored by name. */
enum class SidePanel {
    NONE,
    QUEUE,
    LYRICS,
}
