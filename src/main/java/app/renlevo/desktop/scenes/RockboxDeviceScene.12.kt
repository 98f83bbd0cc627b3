package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.SettingsSection
import app.renlevo.desktop.Typography
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.LibraryContents
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.PlaylistEntry
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxPlayback

/**
 * Part of the Rockbox device scene: the device tab content, the simple row lists
 * and the album items with their context menus.
 */
object RockboxDeviceScene {

    /** Emits one list item per entry of [items]. */
    private fun LazyListScope.buildItemList(items: List<RockboxAlbumItem>, colors: ThemeColors, play: ((List<*>, Int) -> Unit)?, openAlbum: ((RockboxAlbumItem) -> Unit)?) { items(items.size) { i -> AlbumListRow(items, colors, play, openAlbum, i) } }

    /** Placeholder shown by the tab content when there is nothing to list. */
    @Composable private fun TabContentEmptyText(colors: ThemeColors) { Text("Nothing here yet.", color = colors.subtitle, style = Typography.body) }

    /** Opens [item] from the context menu. */
    private fun invokeOpenAction(openAlbum: (RockboxAlbumItem) -> Unit, item: RockboxAlbumItem) { openAlbum(item) }

    /** Context menu entries for an album: play, open and delete. */
    private fun buildContextMenu(play: ((List<*>, Int) -> Unit)?, item: RockboxAlbumItem, openAlbum: (RockboxAlbumItem) -> Unit, delete: (String, String, Boolean) -> Unit) = listOf(
        ContextMenuItem("Play") { play?.invoke(RockboxPlayback.albumTracks(item), 0) },
        ContextMenuItem("Open") { invokeOpenAction(openAlbum, item) },
        ContextMenuItem("Delete from device") { delete(item.albumId, item.title, true) },
    )

    /** Opens [item] when its card is pressed. */
    private fun invokeClickAction(onClick: (RockboxAlbumItem) -> Unit, item: RockboxAlbumItem) { onClick(item) }

    /** Album card: artwork box followed by the title and subtitle lines. */
    @Composable private fun ItemContent(colors: ThemeColors, item: RockboxAlbumItem, openAlbum: (RockboxAlbumItem) -> Unit) {
        // Cover, title and subtitle are left-aligned and separated by the same fixed gap.
        Column(verticalArrangement = Arrangement.spacedBy(SettingsSection.XL), horizontalAlignment = Alignment.Start) {
            // The clip comes before the background, so the raised surface is drawn with rounded
            // corners. The press handler is remembered per album and callback, so the same lambda
            // is kept across recompositions.
            Box(
                modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(Shapes.card)).background(colors.surfaceRaised)
                    .onPress(remember(openAlbum, item) { { invokeClickAction(openAlbum, item) } }),
                contentAlignment = Alignment.Center,
            ) { AlbumCover(item.albumId) }
            // Titles are cut to one line with an ellipsis, so every card's text block has the same
            // height however long the title is.
            Text(item.title, color = colors.text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Typography.title)
            // The subtitle follows the same one-line limit, keeping cards in a row aligned.
            Text(item.subtitle, color = colors.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Typography.caption)
        }
    }

    /** Emits one grid item per album in [albums]. */
    private fun LazyGridScope.buildGridItems(albums: LibraryContents, play: ((List<*>, Int) -> Unit)?, openAlbum: (RockboxAlbumItem) -> Unit, delete: (String, String, Boolean) -> Unit, colors: ThemeColors) { items(albums.items.size) { i -> GridItem(albums, play, openAlbum, delete, colors, i) } }

    /** Album grid cell wrapped in its context menu. */
    @Composable private fun GridItem(albums: LibraryContents, play: ((List<*>, Int) -> Unit)?, openAlbum: (RockboxAlbumItem) -> Unit, delete: (String, String, Boolean) -> Unit, colors: ThemeColors, index: Int) {val item = albums.items[index]
    // The menu is built lazily, only when it opens, because ContextMenuArea takes a function
    // rather than a list. The keys rebuild that function whenever the item or any callback
    // changes, so the menu never acts on a stale album.
    val menuItems = remember(play, item, openAlbum, delete) { { buildContextMenu(play, item, openAlbum, delete) } }
    // The menu area wraps the whole card, so right-clicking the title or subtitle shows the same
    // menu as the cover. A left press on the cover opens the album.
    ContextMenuArea(items = menuItems) { ItemContent(colors, item, openAlbum) } }

    /** Plays the tracks of [albums] starting at [i]. */
    private fun invokeGridSelect(onSelect: (List<*>, Int) -> Unit, albums: LibraryContents, i: Int) { onSelect(RockboxPlayback.rowTracks(albums.selectLocalRows), i) }

    /** Plays the tracks of [localRows] from the start, if there are any. */
    private fun invokeIfNotEmpty(localRows: PlaylistEntry, library: MusicLibrary, play: (List<*>, Int) -> Unit) { val tracks = RockboxPlayback.entryTracks(localRows, library); if (tracks.isNotEmpty()) play(tracks, 0) }

    /** Placeholder shown by the simple row list when it is empty. */
    @Composable private fun SimpleRowsEmptyText(colors: ThemeColors) { Text("Nothing here yet.", color = colors.subtitle, style = Typography.body) }

    /** Runs the row action for [row]. */
    private fun invokeRowAction(delete: (String, String, Boolean) -> Unit, row: ListItem2) { delete(row.menuPath, row.title, row.isFolder) }
}
