package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.artworkFrame
import app.renlevo.desktop.data.DownloadItem
import app.renlevo.desktop.data.DownloadSource
import app.renlevo.desktop.onPress

/**
 * Queues the tracks of [item] that are missing given [localTrackIds] under the
 * item's playlist name, or returns a (title, message) pair when there is
 * nothing left to download.
 */
private fun downloadMissingTracks(
    item: DownloadSource.Playlist,
    localTrackIds: Set<String>,
    onQueue: (List<Track>, String) -> Unit,
): Pair<String, String>? {
    val tracks = item.tracksMissingLocally(localTrackIds)
    // With nothing missing, onQueue is never called, so an empty batch is never queued.
    if (tracks.isEmpty()) {
        return item.title to
            "Every track in ${item.playlist} is already on this computer."
    }
    // Returning null tells the caller that tracks were queued and there is no message to show.
    onQueue(tracks, item.playlist)
    return null
}

@Composable
private fun UpNextRow(
    download: DownloadItem,
    artwork: @Composable (String, Modifier) -> Unit,
    onRemove: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.large))
            .background(colors.surface)
            .padding(Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The surfaceVariant background shows wherever the artwork leaves the rounded 40dp box
        // uncovered.
        Box(
            modifier = Modifier
                .size(40.dp)
                .artworkFrame()
                .clip(RoundedCornerShape(Shapes.small))
                .background(colors.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            artwork(download.coverUrl, Modifier.fillMaxSize())
        }
        // weight(1f) gives the text column the leftover width, so a long title is cut to one line
        // with an ellipsis and the remove icon stays at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = download.title,
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Typography.rowTitle,
            )
            // Singular only for exactly 1, so a count of 0 reads "0 tracks" and 2 reads "2
            // tracks".
            Text(
                text = if (download.trackCount == 1) "1 track" else "${download.trackCount} tracks",
                color = colors.textSecondary,
                style = Typography.caption,
            )
        }
        // The title in the description tells apart the remove buttons of different rows for screen
        // readers.
        Icon(
            imageVector = Icons.Filled.Cancel,
            contentDescription = "Remove ${download.title} from queue",
            modifier = Modifier.size(18.dp).onPress(onRemove),
            tint = colors.iconSecondary,
        )
    }
}
