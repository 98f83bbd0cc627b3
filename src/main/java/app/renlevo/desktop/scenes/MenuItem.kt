package app.renlevo.desktop.scenes

/**
 * One row of a context menu or a menu button's popup, as [contextMenuArea] and [MenuButton]
 * draw it.
 */
sealed interface MenuItem {
    /** A caption over the rows that follow; it is dropped when nothing follows it. */
    data class Header(val label: String) : MenuItem

    /**
     * Entries are MenuItems, so submenus can nest.
     */
    data class SubmenuItem(
        val label: String,
        val subItems: List<MenuItem>,
    ) : MenuItem

    /**
     * A plain action. Only ToggleItem can be disabled; ChoiceItem has no enabled flag.
     */
    data class ToggleItem(
        val label: String,
        val enabled: Boolean = true,
        val onClick: () -> Unit,
    ) : MenuItem

    /** An action that shows a check mark while [selected]. */
    data class ChoiceItem(
        val label: String,
        val selected: Boolean,
        val onClick: () -> Unit,
    ) : MenuItem

    data object Divider : MenuItem
}
