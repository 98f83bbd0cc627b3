/*
 * Draws one album as a grid tile on a HoverLiftCard, which handles the hover lift, the click and
 * the optional Play and Shuffle buttons. The cover is drawn by the caller's renderArtwork, given
 * the album's cover id and a full-size modifier. The footer shows the title, then an artist line,
 * and an optional more button on the right.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * An album in a library grid: the square cover (lifting on hover, with Shuffle and Play over it
 * when those are given), then the title and the artist. A click opens the album; [onMenu] adds a
 * "more" button after the title; with [onArtistClick] the artist line opens the album's artist
 * (by id).
 */
@Composable
fun libraryAlbumTile(
    album: Album,
    onClick: () -> Unit,
    renderArtwork: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
    onPlay: (() -> Unit)? = null,
    onShuffle: (() -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
    onArtistClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The cover area is square at whatever width the tile gets, so a 160dp-wide tile gets a
    // 160dp-tall cover.
    HoverLiftCard(
        modifier = modifier.fillMaxWidth(),
        onClick = onClick,
        onPlay = onPlay,
        onShuffle = onShuffle,
        mediaModifier = Modifier.fillMaxWidth().aspectRatio(1f),
        background = colors.surfaceVariant,
        content = { renderArtwork(album.coverArtId, Modifier.fillMaxSize()) },
        footer = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                // The text column takes the width left after the more button, so long titles are
                // cut short before they reach the button.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
                    // The title is held to one line and ends in an ellipsis, so tiles in a row
                    // keep the same height.
                    Text(
                        album.name,
                        style = Typography.itemTitle,
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null or blank artist adds no line at all, not an empty row.
                    album.artist?.takeIf { it.isNotBlank() }?.let { artist ->
                        val artistId = album.artistId
                        // artistId is copied into a local val so that the null check below
                        // smart-casts it to String for use inside the click lambda.
                        Text(
                            artist,
                            style = Typography.itemSubtitle,
                            color = colors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = if (onArtistClick != null && artistId != null) {
                                // The artist line is clickable only when a handler is given and
                                // the album has an artist id. Otherwise it stays plain text, even
                                // when the name is present.
                                Modifier.onPress { onArtistClick(artistId) }
                            } else Modifier,
                        )
                    }
                }
                if (onMenu != null) {
                    // The 24dp press target is larger than the 18dp icon, which gives the small
                    // button more room to hit.
                    Box(Modifier.size(24.dp).onPress(onMenu), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.MoreHoriz, contentDescription = "More", modifier = Modifier.size(18.dp), tint = colors.textSecondary)
                    }
                }
            }
        },
    )
}
