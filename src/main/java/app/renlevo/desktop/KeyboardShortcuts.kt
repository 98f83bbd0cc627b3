/*
 * Keeps one fixed, ordered table of shortcut entries and offers it two ways: grouped by section
 * for display, and as a lookup from label to chord. The chord strings are display text only, and
 * nothing here parses or binds them to keys. Entries keep their table order inside each group, and
 * groups follow the enum's declaration order.
 */
package app.renlevo.desktop

/**
 * Registry of the app's keyboard shortcuts, grouped for display.
 *
 * [chordForLabel] looks up the chord of an entry by its label.
 */
object KeyboardShortcuts {
    /**
     * The declaration order of these constants sets the order of groups in groupedEntries, and
     * title is the heading shown for each group.
     */
    enum class ShortcutGroup(val title: String) {
        CONTROLS("Controls"),
        GO("Go"),
        APP("App"),
    }

    /**
     * The optional flag is never read inside this object; groupedEntries passes it on to callers
     * as it is.
     */
    data class Entry(
        val group: ShortcutGroup,
        val label: String,
        /** The display chord, e.g. "Ctrl+Alt+1 … 5". */
        val chord: String,
        val optional: Boolean = false,
    )

    /**
     * Labels should stay unique: chordForLabel returns the first entry whose label matches, so a
     * later entry with the same label could never be found.
     */
    private val entries = listOf(
        // Controls
        Entry(ShortcutGroup.CONTROLS, "Play or pause", "Ctrl+P"),
        Entry(ShortcutGroup.CONTROLS, "Next track", "Ctrl+Right"),
        Entry(ShortcutGroup.CONTROLS, "Previous track", "Ctrl+Left"),
        Entry(ShortcutGroup.CONTROLS, "Stop", "Ctrl+.", optional = true),
        Entry(ShortcutGroup.CONTROLS, "Toggle shuffle", chord = "Ctrl+Shift+S"),
        Entry(ShortcutGroup.CONTROLS, "Cycle repeat", chord = "Ctrl+Shift+R"),
        Entry(ShortcutGroup.CONTROLS, "Toggle AutoMix", chord = "Ctrl+Shift+A", optional = true),
        Entry(ShortcutGroup.CONTROLS, "Love the playing track", "Ctrl+L", optional = true),
        Entry(ShortcutGroup.CONTROLS, "Rate the playing track 1 to 5", "Ctrl+Alt+1 … 5", optional = true),
        Entry(ShortcutGroup.CONTROLS, "Remove the rating", "Ctrl+Alt+0", optional = true),
        // Go
        Entry(ShortcutGroup.GO, "Home", "Ctrl+1"),
        Entry(ShortcutGroup.GO, "Artists", "Ctrl+2"),
        Entry(ShortcutGroup.GO, "Albums", "Ctrl+3"),
        Entry(ShortcutGroup.GO, "Songs", "Ctrl+4"),
        Entry(ShortcutGroup.GO, "Favorites", "Ctrl+5"),
        Entry(ShortcutGroup.GO, "Search", "Ctrl+F"),
        Entry(ShortcutGroup.GO, "Back", chord = "Alt+Left, or Ctrl+[", optional = true),
        // App
        Entry(ShortcutGroup.APP, "Settings", "Ctrl+,"),
        Entry(ShortcutGroup.APP, "Command palette", "Ctrl+K", optional = true),
        Entry(ShortcutGroup.APP, "Refresh", "Ctrl+R", optional = true),
        Entry(ShortcutGroup.APP, "Bigger Text", "Ctrl+=", optional = true),
        Entry(ShortcutGroup.APP, "Smaller Text", "Ctrl+-", optional = true),
        Entry(ShortcutGroup.APP, "Actual Size", "Ctrl+0", optional = true),
        Entry(ShortcutGroup.APP, "Mini player", "Ctrl+Shift+M", optional = true),
        Entry(ShortcutGroup.APP, "Full screen", "F11", optional = true),
        Entry(ShortcutGroup.APP, "Close window", "Ctrl+W", optional = true),
        Entry(ShortcutGroup.APP, "Quit", "Ctrl+Q", optional = true),
    )

    /**
     * Built once, when the object is first initialized. Every group appears even if it has no
     * entries, paired with an empty list. For example, GO yields Home, Artists, Albums, Songs,
     * Favorites, Search and Back, in table order.
     */
    val groupedEntries: List<Pair<ShortcutGroup, List<Entry>>> =
        ShortcutGroup.entries.map { group -> group to entries.filter { it.group == group } }

    /**
     * The display chord for an action [label], or "" if there is no such entry.
     */
    fun chordForLabel(label: String): String =
        entries.firstOrNull { it.label == label }?.chord.orEmpty()
}
