package app.renlevo.desktop

/**
 * Declaration order fixes ordinal values, so reordering changes ordinal-based comparisons.
 */
enum class FilterType {
    ALL,
    FAVOURITES,
    DOWNLOADS
}

/**
 * What a library page lists under the library filter: [all] while it shows everything ([kept] is
 * null), otherwise [kept] in the page's [order], or while the page shows search results
 * ([searching]) those of [all] in [kept].
 */
internal fun <T> filterLibrary(
    all: List<T>,
    kept: List<T>?,
    searching: Boolean,
    id: (T) -> String,
    order: (List<T>) -> List<T> = { it },
): List<T> = when {
    kept == null -> all
    searching -> kept.mapTo(HashSet(), id).let { ids -> all.filter { id(it) in ids } }
    else -> order(kept)
}
