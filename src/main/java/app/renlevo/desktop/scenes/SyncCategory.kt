package app.renlevo.desktop.scenes

// The kinds of items a Rockbox sync scope can be chosen from, one tab each.
enum class SyncCategory(val label: String) {
    ARTISTS("Artists"),
    ALBUMS("Albums"),
    PLAYLISTS("Playlists"),
}
