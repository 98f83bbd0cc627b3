package app.renlevo.desktop.scenes

/**
 * A horizontal "smart" shelf. [displayTitle] is the user-facing label shown above the row.
 */
enum class ShelfKind(val displayTitle: String) {
    /**
     * Entries follow declaration order, and the titles are shown to users as written.
     */
    MOST_PLAYED("Most Played"),
    RECENTLY_PLAYED("Recently Played"),
    RECENTLY_ADDED("Recently Added"),
    RANDOM_PICKS("Random Picks"),
    FAVORITED("Favorited"),
}
