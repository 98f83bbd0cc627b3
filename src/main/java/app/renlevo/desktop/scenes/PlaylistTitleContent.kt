/*
 * Renders two single-line texts in a column: the title the caller supplies and a song-count
 * subtitle taken from the playlist. Each text is cut with an ellipsis when it is too long.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

internal class PlaylistTitleContent(
    private val colors: ThemeColors,
    private val title: String,
    private val playlist: Playlist
) {
    @Composable
    fun ColumnScope.renderTitle() {
        Text(
            text = title,
            color = colors.titleColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Typography.itemTitle
        )
        // A missing songCount counts as zero, so a playlist without a count still gets a subtitle
        // and does not fail.
        Text(
            text = formatSongCount((playlist.songCount ?: 0).toInt()),
            color = colors.subtitleColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Typography.itemSubtitle
        )
    }
}
