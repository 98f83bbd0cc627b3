@file:Suppress("TooManyFunctions")

package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.rockbox.LibraryContents
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import java.io.File

/** Shows the contents of the selected device tab. */
@Composable
private fun TabContent(
    tab: DeviceTab,
    contents: LibraryContents,
    library: MusicLibrary,
    onPlayTracks: ((List<Track>, Int) -> Unit)?,
    onAlbumClick: (RockboxAlbumItem) -> Unit,
    onOpen: (File, String, Boolean) -> Unit,
) {
    val q = AppTheme.colors
    when (tab) {
        DeviceTab.ALBUMS -> {
            if (contents.albums.isEmpty()) {
                centered { ItemListEmptyText(q) }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(168.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(Spacing.contentPadding()),
                    verticalArrangement = Arrangement.spacedBy(Spacing.largeSpacing()),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.smallSpacing),
                ) { buildGridItems(contents, onPlayTracks, onAlbumClick, onOpen, q) }
            }
        }
        // Artist rows are marked as directories, so opening one goes through onOpen with isDir
        // true.
        DeviceTab.ARTISTS -> SimpleRows(
            contents.artists.map { ListItem(it.name, formatCounts(it.albumCount, it.trackCount), it.folder, isDir = true) },
            onOpen,
        )
        // Each row replays the whole song list from its own index, and the track list is built
        // only when the row is clicked. With no onPlayTracks the row has no click action.
        DeviceTab.SONGS -> SimpleRows(
            contents.songs.mapIndexed { index, song ->
                ListItem(
                    song.title,
                    song.artist,
                    song.file,
                    isDir = false,
                    onClick = onPlayTracks?.let { play -> { play(contents.songs.map { it.toTrack() }, index) } },
                )
            },
            onOpen,
        )
        // Playlist tracks are resolved against the library only on click, and playback always
        // starts at the first track.
        DeviceTab.PLAYLISTS -> SimpleRows(
            contents.playlists.map { playlist ->
                ListItem(
                    playlist.name,
                    "Playlist",
                    playlist.file,
                    isDir = false,
                    onClick = onPlayTracks?.let { play -> { play(playlist.resolveTracks(library), 0) } },
                )
            },
            onOpen,
        )
        DeviceTab.DIRECTORIES -> BrowseDirectories(library, onOpen)
    }
}

fun formatCounts(albumCount: Int, trackCount: Int): String {
    // Only exactly 1 takes the singular, so 0 reads "0 albums". %,d groups digits with the default
    // locale's separator, e.g. formatCounts(1, 1234) gives "1 album · 1,234 tracks" in an English
    // locale.
    val albums = if (albumCount == 1) "1 album" else "%,d albums".format(albumCount)
    val tracks = if (trackCount == 1) "1 track" else "%,d tracks".format(trackCount)
    return "$albums · $tracks"
}

@Composable
private fun SimpleRows(items: List<ListItem>, onItemClick: (File, String, Boolean) -> Unit) {
    val q = AppTheme.colors
    // An empty list shows the placeholder and returns before any LazyColumn is built.
    if (items.isEmpty()) { centered { SimpleRowsEmptyText(q) }; return }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = Spacing.contentPadding(), vertical = Spacing.smallSpacing),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        addDeviceRows(items, q, onItemClick)
    }
}
