/*
 * Holds the arguments for one song row and draws it with AllSongsRow, so the row can be rendered
 * inside a context menu's content lambda.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget

internal class SongRowContent(
    private val track: Track,
    private val index: Int,
    private val title: String,
    private val onClick: () -> Unit,
    private val content: @Composable (String, Modifier) -> Unit,
    private val isFavorite: Boolean?,
    private val onFavorite: () -> Unit,
    private val favorites: Set<String>,
    private val tracks: List<Track>,
    private val onAction: (TrackTarget) -> Unit,
) {
    @Composable
    internal fun renderSongRow() {
        // The renderer passes its selected set as favorites and its TrackMatcher.trackMenu list as
        // tracks. So selected is membership in that set, and tracks become the row's menu items.
        AllSongsRow(
            track = track,
            index = index,
            title = title,
            onClick = onClick,
            content = content,
            isFavorite = isFavorite,
            onFavoriteClick = onFavorite,
            selected = favorites.contains(track.id),
            menuItems = tracks,
            onAction = onAction
        )
    }
}
