/*
 * Turns saved sidebar state, an order list and a hidden list of AppView names, into the views to
 * show. It also turns drag moves back into a new name order. Every path goes through orderedItems,
 * which drops unknown or repeated names and appends each AppView that isn't named, so results
 * cover every view. isItemVisible decides visibility by checking pinned items first, then hidden
 * names, then the two feature flags. canHide and resolveOrderedView make sure a Library item, or
 * else HOME, stays reachable.
 */
package app.renlevo.desktop

/**
 * Resolves visible navigation items from persisted order and hidden state
 * for the sidebar.
 */
object NavItemResolver {
    /**
     * These views override both the hidden list and the flags in isItemVisible, and canHide
     * refuses to hide them.
     */
    val PINNED_ITEMS = setOf(
        AppView.SEARCH,
        AppView.HOME,
        AppView.NOW_PLAYING,
        AppView.SETTINGS
    )

    fun resolveVisibleItems(
        order: List<String>,
        hidden: List<String>,
        showListeningStats: Boolean = true,
        showComposers: Boolean = true
    ): List<AppView> {
        // Names that match no AppView are dropped silently, so stale entries in the hidden list
        // have no effect.
        val hiddenItems = hidden.mapNotNull { findItemByName(it) }.toSet()
        return orderedItems(order).filter { isItemVisible(it, hiddenItems, showListeningStats, showComposers) }
    }

    fun isItemVisible(
        item: AppView,
        hidden: Set<AppView>,
        showListeningStats: Boolean,
        showComposers: Boolean
    ): Boolean {
        // This check comes first, so a pinned view that is listed in hidden still counts as
        // visible.
        if (PINNED_ITEMS.contains(item)) return true
        if (hidden.contains(item)) return false
        if (item == AppView.LISTENING_STATS && !showListeningStats) return false
        if (item == AppView.COMPOSERS && !showComposers) return false
        return true
    }

    fun resolveOrderedView(
        view: AppView,
        order: List<String>,
        hidden: List<String>,
        showListeningStats: Boolean,
        showComposers: Boolean
    ): AppView {
        val hiddenItems = hidden.mapNotNull { findItemByName(it) }.toSet()
        // For example, COMPOSERS with showComposers false is not visible, so the caller gets the
        // first visible Library view in order instead.
        if (isItemVisible(view, hiddenItems, showListeningStats, showComposers)) return view
        // Fall back to the first visible Library item
        return resolveVisibleItems(order, hidden, showListeningStats, showComposers)
            .firstOrNull { it.section == SidebarSection.LIBRARY } ?: AppView.HOME
    }

    /** Pinned items can't be hidden, nor can the last visible Library item. */
    fun canHide(
        view: AppView,
        order: List<String>,
        hidden: List<String>
    ): Boolean {
        if (PINNED_ITEMS.contains(view)) return false
        // This uses the default showListeningStats and showComposers values of true, so
        // flag-hidden items count as visible here.
        val visible = resolveVisibleItems(order, hidden)
        // This is false when the view is already hidden.
        if (!visible.contains(view)) return false
        if (view.section != SidebarSection.LIBRARY) return true
        // With Artists and Albums as the only visible Library items, hiding Albums is allowed
        // because the count is 2. With Albums alone, the count is 1 and hiding is refused.
        return visible.count { it.section == SidebarSection.LIBRARY } > 1
    }

    fun reorderDisplayedItems(
        order: List<String>,
        hidden: List<String>,
        from: Int,
        to: Int,
        showListeningStats: Boolean = true,
        showComposers: Boolean = true
    ): List<String> {
        val ordered = orderedItems(order)
        // The flags must be those the sidebar drew with, so the indexes name the rows it showed.
        val visible = resolveVisibleItems(order, hidden, showListeningStats, showComposers)
        val libraryItems = visible.filter { it.section == SidebarSection.LIBRARY }
        // from and to are positions among the visible Library rows, not in the order list. If
        // either is out of range, or the move changes nothing, the normalized full order is
        // returned.
        if (from == to || from !in libraryItems.indices || to !in libraryItems.indices) {
            return ordered.map { it.name }
        }

        val item = libraryItems[from]
        val target = libraryItems[to]
        val newOrder = ordered.toMutableList()
        newOrder.remove(item)
        // Library rows [A, B, C] moved from 0 to 2: A is removed, then inserted after C, giving B,
        // C, A. A move upward inserts before the target instead, and rows that aren't shown keep
        // their places.
        newOrder.add(newOrder.indexOf(target) + if (from < to) 1 else 0, item)
        return newOrder.map { it.name }
    }

    fun libraryItems(order: List<String>): List<AppView> =
        orderedItems(order).filter { it.section == SidebarSection.LIBRARY }

    private fun orderedItems(order: List<String>): List<AppView> {
        // distinct keeps the first occurrence of a repeated name.
        val ordered = order.mapNotNull { findItemByName(it) }.distinct()
        val missing = AppView.entries.filter { it !in ordered }
        // Views not named in order are appended in enum declaration order.
        return ordered + missing
    }

    private fun findItemByName(name: String): AppView? =
        AppView.entries.find { it.name == name }
}
