/*
 * Draws one playlist as a hoverable card with a square cover. Each optional playlist callback is
 * bound into an action that takes no argument. Drawing of the cover and title is passed to
 * PlaylistCoverContent and PlaylistTitleContent.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.ThemeColors

@Composable
internal fun PlaylistCard(
    playlist: Playlist,
    colors: ThemeColors,
    subtitle: String,
    pinned: Boolean,
    coverUrl: (String) -> String,
    onClick: ((Playlist) -> Unit)?,
    onPlay: ((Playlist) -> Unit)?,
    onShuffle: ((Playlist) -> Unit)?
) {
    // Each callback is bound to this playlist inside remember, keyed on the callback and the
    // playlist. The same lambda is reused across recompositions until either key changes. A null
    // callback stays null, so that slot gets no action.
    HoverLiftCard(modifier = Modifier.fillMaxWidth(), mediaModifier = Modifier.fillMaxWidth().aspectRatio(1f), background = colors.cardColor(), onClick = onClick?.let { callback -> remember(callback, playlist) { { callback(playlist) } } }, onPlay = onPlay?.let { callback -> remember(callback, playlist) { { callback(playlist) } } }, onShuffle = onShuffle?.let { callback -> remember(callback, playlist) { { callback(playlist) } } }, content = { with(PlaylistCoverContent(playlist, subtitle, colors, pinned, coverUrl)) { renderCover() } }, footer = { with(PlaylistTitleContent(colors, subtitle, playlist)) { renderTitle() } })
}
