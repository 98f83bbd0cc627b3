/*
 * Builds the content of one cell in an artist grid: the artist tile, wrapped in a context menu.
 * The grid calls itemContent with an index into artists. The menu always offers play and open. It
 * adds a shuffle toggle only when toggleShuffle is given, and external-site links only when
 * openLink is given. A click on the tile itself reaches the tile through ArtistRowWrapper and
 * ArtistRowContent, which use the same onOpen and onPlay callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ExternalLinks
import app.renlevo.android.model.MusicBrainzLinks

internal class ArtistGridItems(
    private val artists: List<Artist>,
    private val onPlay: (Artist) -> Unit,
    private val onOpen: (Artist) -> Unit,
    private val toggleShuffle: ((Artist) -> Unit)?,
    private val isInShuffle: (Artist) -> Boolean,
    private val openLink: ((String) -> Unit)?,
    private val coverContent: @Composable (String?, Modifier) -> Unit,
) {
    @Composable
    fun itemContent(scope: LazyGridItemScope, i: Int) {
        // i must be a valid index into artists; an out-of-range index throws here.
        val artist = artists[i]
        // As a lambda, the menu and isInShuffle are evaluated when contextMenuArea invokes it, not
        // while this item composes.
        val menuContent: () -> List<MenuItem> = {
            buildList {
                add(MenuItem.ToggleItem("Play", onClick = { onPlay(artist) }))
                add(MenuItem.ToggleItem("Open Artist", onClick = { onOpen(artist) }))
                add(MenuItem.Divider)
                // The label follows isInShuffle when the menu is built, so an artist already in
                // shuffle shows "Exclude from Shuffle".
                if (toggleShuffle != null) {
                    val inShuffle = isInShuffle(artist)
                    add(
                        MenuItem.ToggleItem(
                            label = if (inShuffle) "Exclude from Shuffle" else "Include in Shuffle",
                            onClick = { toggleShuffle(artist) },
                        )
                    )
                }
                add(MenuItem.Divider)
                if (openLink != null) {
                    // A link entry is added only when its helper returns a non-null URL; a null
                    // result leaves that entry out of the menu.
                    ExternalLinks.lastFmUrl(artist.name)?.let { url ->
                        add(MenuItem.ToggleItem("Show on Last.fm", onClick = { openLink(url) }))
                    }
                    ExternalLinks.listenBrainzUrl(null, artist.name)?.let { url ->
                        add(MenuItem.ToggleItem("Show on ListenBrainz", onClick = { openLink(url) }))
                    }
                    MusicBrainzLinks.urlFor(MusicBrainzLinks.ARTIST, artist.musicBrainzId)?.let { url ->
                        add(MenuItem.ToggleItem("Show on MusicBrainz", onClick = { openLink(url) }))
                    }
                }
            }
        }
        contextMenuArea(menuContent) {
            ArtistRowWrapper(artist, onOpen, onPlay, coverContent).content()
        }
    }
}
