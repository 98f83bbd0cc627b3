package app.renlevo.desktop

/**
 * Declaration order fixes ordinal values, so reordering changes ordinal-based comparisons.
 */
enum class FilterType {
    ALL,
    FAVOURITES,
    DOWNLOADS
}
