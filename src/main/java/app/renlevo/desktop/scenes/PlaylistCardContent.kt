package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
    selected: Boolean,
    formatName: (String) -> String,
    onClick: ((Playlist) -> Unit)?,
    onTap: ((Playlist) -> Unit)?,
    onPress: ((Playlist) -> Unit)?
) {
    // remember keyed on callback and playlist keeps each wrapper lambda stable across
    // recompositions and rebuilds it only when either changes. A null handler stays null rather
    // than becoming a no-op.
    HoverLiftCard(modifier = Modifier.width(scaledDp(imageSize)), imageModifier = Modifier.size(scaledDp(imageSize)), cardColor = colors.cardColor(), onClick = onClick?.let { callback -> remember(callback, playlist) { { callback(playlist) } } }, onTap = onTap?.let { callback -> remember(callback, playlist) { { callback(playlist) } } }, onPress = onPress?.let { callback -> remember(callback, playlist) { { callback(playlist) } } }, coverContent = { PlaylistCoverContent(playlist, subtitle, colors, selected, formatName).renderCover(it) }, titleContent = { PlaylistTitleContent(colors, subtitle, playlist).renderTitle(it) })
}
