package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The places the window can show, in the sidebar's order within each section. [section] is the
 * group of navigation rows an item is listed in; null for a place opened from a row of its own
 * (the Library Doctor row, the Rockbox player row), which the order and hidden lists leave alone.
 */
enum class SidebarItem(val label: String, val icon: ImageVector, val section: SidebarSection?) {
    SEARCH("Search", Icons.Filled.Search, SidebarSection.TOP),
    HOME("Home", Icons.Filled.Home, SidebarSection.TOP),
    NOW_PLAYING("Now Playing", Icons.Filled.GraphicEq, SidebarSection.TOP),
    ARTISTS("Artists", Icons.Filled.Person, SidebarSection.LIBRARY),
    ALBUMS("Albums", Icons.Filled.Album, SidebarSection.LIBRARY),
    SONGS("Songs", Icons.Filled.MusicNote, SidebarSection.LIBRARY),
    GENRES("Genres", Icons.Filled.Category, SidebarSection.LIBRARY),
    COMPOSERS("Composers", Icons.Filled.Piano, SidebarSection.LIBRARY),
    FOLDERS("Folders", Icons.Filled.Folder, SidebarSection.LIBRARY),
    FAVORITES("Favorites", Icons.Filled.Favorite, SidebarSection.LIBRARY),
    PLAYLISTS("Playlists", Icons.AutoMirrored.Filled.QueueMusic, SidebarSection.LIBRARY),
    RADIOS("Radio", Icons.Filled.Radio, SidebarSection.LIBRARY),
    RECENTLY_ADDED("Recently Added", Icons.Filled.LibraryAdd, SidebarSection.LIBRARY),
    RECENTLY_PLAYED("Recently Played", Icons.Filled.History, SidebarSection.LIBRARY),
    RECENTLY_RELEASED("Recently Released", Icons.Filled.NewReleases, SidebarSection.LIBRARY),
    DOWNLOADS("Downloads", Icons.Filled.DownloadDone, SidebarSection.LIBRARY),
    LISTENING_STATS("Listening Stats", Icons.Filled.BarChart, SidebarSection.LIBRARY),
    SETTINGS("Settings", Icons.Filled.Settings, SidebarSection.BOTTOM),
    LIBRARY_DOCTOR("Library Doctor", Icons.Filled.MedicalServices, null),
    ROCKBOX("Rockbox", Icons.Filled.Storage, null),
}

/** The navigation enum under the names its callers use. */
typealias AppView = SidebarItem
typealias Acknowledgement = SidebarItem
typealias Destination = SidebarItem
