/*
 * Search result categories, each carrying the title shown for it.
 */
package app.renlevo.desktop.scenes

internal enum class SearchCategory(
    val title: String,
) {
    ARTISTS("Artists"),
    ALBUMS("Albums"),
    GENRES("Genres"),
    PLAYLISTS("Playlists"),
    SONGS("Songs"),
}
