package app.renlevo.desktop.scenes

import app.renlevo.desktop.SidebarItem

/** What choosing a row of the [CommandPalette] does. */
sealed interface CommandValue {
    /** Opens [destination]. */
    data class Go(val destination: SidebarItem) : CommandValue

    /** Runs an action of the app (play or pause, full screen, …). */
    class Run(val action: () -> Unit) : CommandValue
}

/** One row of the [CommandPalette]: its [label], the chord that does the same, if any. */
class CommandItem(
    private val label: String,
    private val value: CommandValue,
    private val shortcut: String? = null,
    private val enabled: Boolean = true,
) {
    fun label(): String = label

    fun value(): CommandValue = value

    /** The chord shown at the row's end; null shows none. */
    fun shortcut(): String? = shortcut?.takeIf { it.isNotEmpty() }

    /** A disabled row is dimmed and does nothing when chosen. */
    fun enabled(): Boolean = enabled
}

/** Which commands a palette query matches. */
object CommandFilter {
    /**
     * The items whose label holds every word of [query], ignoring case, those whose label starts
     * with the query first; a blank query keeps the whole list. The order is otherwise kept.
     */
    fun filter(list: List<CommandItem>, query: String): List<CommandItem> {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return list
        val words = trimmed.split(Regex("\\s+"))
        val matches = list.filter { item -> words.all { item.label().contains(it, ignoreCase = true) } }
        val (leading, rest) = matches.partition { it.label().startsWith(trimmed, ignoreCase = true) }
        return leading + rest
    }
}
