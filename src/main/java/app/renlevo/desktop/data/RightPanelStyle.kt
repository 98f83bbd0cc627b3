package app.renlevo.desktop.data

/** How the lyrics and queue panel sits: as a floating card, or docked as a column; [key] is stored. */
enum class RightPanelStyle(val key: String) {
    FLOATING("floating"),
    DOCKED("docked");

    companion object {
        /** The style stored under [key]; [FLOATING] when the key is missing or unknown. */
        fun fromKey(key: String?): RightPanelStyle = entries.firstOrNull { it.key == key } ?: FLOATING
    }
}
