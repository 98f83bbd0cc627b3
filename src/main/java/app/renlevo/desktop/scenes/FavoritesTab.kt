/*
 * Defines the three favorites tabs. Each tab carries its label plus the title and detail text for
 * the case where that tab has nothing starred.
 */
package app.renlevo.desktop.scenes

enum class FavoritesTab(val label: String, val emptyTitle: String, val emptyDetail: String) {
    ARTISTS(
        "Artists",
        "No favorite artists yet",
        "Star an artist on any device and they'll appear here."
    ),
    ALBUMS(
        "Albums",
        "No favorite albums yet",
        "Star an album on any device and it'll appear here."
    ),
    SONGS(
        "Songs",
        "No favorite songs yet",
        "Star songs on any device and they'll appear here."
    ),
}
