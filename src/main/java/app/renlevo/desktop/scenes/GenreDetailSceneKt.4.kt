package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.desktop.Spacing

private val ContentPadding = Spacing.contentPadding()
private val itemSpacing = Spacing.itemGap()

@Composable
private fun artistGridItem(
    items: List<Artist>,
    onPlayArtist: ((Artist) -> Unit)?,
    onOpenArtist: ((Artist) -> Unit)?,
    artistImageContent: @Composable (Artist, Modifier) -> Unit,
    itemScope: LazyGridItemScope,
    slotNumber: Int,
) {
    with(itemScope) {
        // slotNumber must be a valid index into items, or this throws.
        val item = items[slotNumber]
        // The lambda is kept across recompositions and rebuilt only when the artist or a callback
        // changes. The menu list itself is built only when the menu opens.
        val menuItems = remember(item, onPlayArtist, onOpenArtist) {
            {
                artistContextMenuItems(
                    item = item,
                    onPlayArtist = onPlayArtist,
                    onOpenArtist = onOpenArtist,
                )
            }
        }

        contextMenuArea(items = menuItems) {
            artistMenuArea(
                item = item,
                onPlayArtist = onPlayArtist,
                onOpenArtist = onOpenArtist,
                artistImageContent = artistImageContent,
            )
        }
    }
}

@Composable
private fun artistMenuArea(
    item: Artist,
    onPlayArtist: ((Artist) -> Unit)?,
    onOpenArtist: ((Artist) -> Unit)?,
    artistImageContent: @Composable (Artist, Modifier) -> Unit,
) {
    // The bottom padding supplies the vertical gap between grid rows.
    Box(modifier = Modifier.padding(bottom = Spacing.itemGap())) {
        tileContainer {
            artistMenuItem(
                item = item,
                onPlayArtist = onPlayArtist,
                onOpenArtist = onOpenArtist,
                artistImageContent = artistImageContent,
            )
        }
    }
}

@Composable
private fun artistMenuItem(
    item: Artist,
    onPlayArtist: ((Artist) -> Unit)?,
    onOpenArtist: ((Artist) -> Unit)?,
    artistImageContent: @Composable (Artist, Modifier) -> Unit,
) {
    // A missing callback turns the click into a no-op, so the tile always gets a non-null handler.
    // The trailing Unit makes the lambda's type () -> Unit.
    val onPlay = remember(item, onPlayArtist) {
        { onPlayArtist?.invoke(item); Unit }
    }
    val onOpen = remember(item, onOpenArtist) {
        { onOpenArtist?.invoke(item); Unit }
    }
    ArtistGridTile(
        artist = item,
        onPlay = onPlay,
        onClick = onOpen,
        coverArt = { _, modifier -> artistImageContent(item, modifier) },
    )
}

// Menu entries appear only for the actions that were provided.
private fun artistContextMenuItems(
    item: Artist,
    onPlayArtist: ((Artist) -> Unit)?,
    onOpenArtist: ((Artist) -> Unit)?,
) = buildList {
    // Here `it` is the callback taken by `let`, not a menu argument. The add order sets the menu
    // order, and with no callbacks the list is empty.
    onPlayArtist?.let { add(MenuItem.ToggleItem("Play") { it(item) }) }
    onOpenArtist?.let { add(MenuItem.ToggleItem("Open Artist") { it(item) }) }
}

@Composable
private fun albumMenuItem(
    item: Album,
    onPlayAlbum: ((Album) -> Unit)?,
    onShuffleAlbum: ((Album) -> Unit)?,
    onOpenAlbum: ((Album) -> Unit)?,
    artistImageContent: @Composable (Album, Modifier) -> Unit,
) {
    val onPlay = remember(item, onPlayAlbum) {
        { onPlayAlbum?.invoke(item); Unit }
    }
    val onShuffle = remember(item, onShuffleAlbum) {
        { onShuffleAlbum?.invoke(item); Unit }
    }
    val onOpen = remember(item, onOpenAlbum) {
        { onOpenAlbum?.invoke(item); Unit }
    }
    libraryAlbumTile(
        album = item,
        onPlay = onPlay,
        onShuffle = onShuffle,
        onClick = onOpen,
        renderArtwork = { _, modifier -> artistImageContent(item, modifier) },
    )
}

// Menu entries appear only for the actions that were provided.
private fun albumContextMenuItems(
    item: Album,
    onPlayAlbum: ((Album) -> Unit)?,
    onShuffleAlbum: ((Album) -> Unit)?,
    onOpenAlbum: ((Album) -> Unit)?,
) = buildList {
    // Entries follow the add order: Play, Shuffle, Open Album.
    onPlayAlbum?.let { add(MenuItem.ToggleItem("Play") { it(item) }) }
    onShuffleAlbum?.let { add(MenuItem.ToggleItem("Shuffle") { it(item) }) }
    onOpenAlbum?.let { add(MenuItem.ToggleItem("Open Album") { it(item) }) }
}
