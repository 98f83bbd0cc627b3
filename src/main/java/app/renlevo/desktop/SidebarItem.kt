package app.renlevo.desktop

/** The places the window can show, in the sidebar's order within each section. */
enum class SidebarItem(val label: String, val section: SidebarSection) {
    SEARCH("Search", SidebarSection.TOP),
    HOME("Home", SidebarSection.TOP),
    NOW_PLAYING("Now Playing", SidebarSection.TOP),
    ARTISTS("Artists", SidebarSection.LIBRARY),
    ALBUMS("Albums", SidebarSection.LIBRARY),
    SONGS("Songs", SidebarSection.LIBRARY),
    GENRES("Genres", SidebarSection.LIBRARY),
    COMPOSERS("Composers", SidebarSection.LIBRARY),
    FOLDERS("Folders", SidebarSection.LIBRARY),
    FAVORITES("Favorites", SidebarSection.LIBRARY),
    PLAYLISTS("Playlists", SidebarSection.LIBRARY),
    RADIOS("Radio", SidebarSection.LIBRARY),
    RECENTLY_ADDED("Recently Added", SidebarSection.LIBRARY),
    RECENTLY_PLAYED("Recently Played", SidebarSection.LIBRARY),
    RECENTLY_RELEASED("Recently Released", SidebarSection.LIBRARY),
    DOWNLOADS("Downloads", SidebarSection.LIBRARY),
    LISTENING_STATS("Listening Stats", SidebarSection.LIBRARY),
    SETTINGS("Settings", SidebarSection.BOTTOM),
}
