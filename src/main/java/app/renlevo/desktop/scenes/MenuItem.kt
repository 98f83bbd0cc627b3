package app.renlevo.desktop.scenes

internal sealed interface MenuItem {
    data class Section(val label: String) : MenuItem

    /**
     * Entries are MenuItems, so submenus can nest.
     */
    data class Submenu(
        val label: String,
        val entries: List<MenuItem>,
    ) : MenuItem

    /**
     * Only Item can be disabled; Checkable has no enabled flag.
     */
    data class Item(
        val label: String,
        val enabled: Boolean = true,
        val onClick: () -> Unit,
    ) : MenuItem

    data class Checkable(
        val label: String,
        val checked: Boolean,
        val onClick: () -> Unit,
    ) : MenuItem

    data object Divider : MenuItem
}
