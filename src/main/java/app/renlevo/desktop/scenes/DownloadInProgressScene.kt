/*
 * Builds the pieces of a download panel and decides what happens when a playlist's missing tracks
 * are requested. That decision either hands the tracks to a queueing callback or returns a title
 * and message pair. The composables read AppTheme.colors during composition and render cover art
 * through an `artwork` slot supplied by the caller. Every user action goes out through a lambda
 * parameter, and no state is kept here.
 */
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
import app.renlevo.desktop.coverArtFrame
import app.renlevo.desktop.data.DownloadItem
import app.renlevo.desktop.data.DownloadSource
import app.renlevo.desktop.onPress
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.data.DownloadHistory
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.renlevo.desktop.data.BatchTrack

/**
 * Queues the tracks of [item] that are missing given [localTrackIds] under the
 * item's playlist name, or returns a (title, message) pair when there is
 * nothing left to download.
 */
internal fun downloadMissingTracks(
    item: DownloadSource.Playlist,
    localTrackIds: Set<String>,
    onQueue: (List<Track>, String) -> Unit,
): Pair<String, String>? {
    // The playlist item compares its tracks with `localTrackIds`. An empty result means there is
    // nothing to fetch, so `onQueue` is never called in that case.
    val tracks = item.tracksMissingLocally(localTrackIds)
    if (tracks.isEmpty()) {
        // The first part of the pair is the item title and the second names the playlist, so the
        // caller gets both pieces without rebuilding the text.
        return item.title to
            "Every track in ${item.playlist} is already on this computer."
    }
    // The playlist name is passed along with the filtered list. A null return tells the caller
    // that tracks were queued and that no message follows.
    onQueue(tracks, item.playlist)
    return null
}

@Composable
internal fun UpNextRow(
    download: DownloadItem,
    artwork: @Composable (String?, Modifier) -> Unit,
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
        // The clip comes before the background, so the surfaceVariant placeholder shows with
        // rounded corners when the artwork draws nothing.
        Box(
            modifier = Modifier
                .size(40.dp)
                .coverArtFrame()
                .clip(RoundedCornerShape(Shapes.small))
                .background(colors.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            // The artwork slot receives the cover id, which may be null, and must handle null
            // itself. It fills the whole 40dp square.
            artwork(download.coverArtId, Modifier.fillMaxSize())
        }
        // `weight(1f)` gives the text column all leftover width. A long title then ellipsizes
        // instead of pushing the cancel icon out of the row.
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
            // Only a count of exactly 1 uses the singular. For example, 0 gives "0 tracks" and 3
            // gives "3 tracks".
            Text(
                text = if (download.trackCount == 1) "1 track" else "${download.trackCount} tracks",
                color = colors.textSecondary,
                style = Typography.caption,
            )
        }
        // The content description includes the title, so a screen reader can tell apart the remove
        // buttons of different queued rows.
        Icon(
            imageVector = Icons.Filled.Cancel,
            contentDescription = "Remove ${download.title} from queue",
            modifier = Modifier.size(18.dp).onPress(onRemove),
            tint = colors.iconSecondary,
        )
    }
}

/**
 * The history section of the download panel: a "History" header with a
 * "Clear" action, followed by one row per item.
 *
 * `selected` holds an item id and a value that is passed only to the row of
 * the item with that id.
 */
@Composable
internal fun HistorySection(
    items: List<DownloadHistory.Entry>,
    selected: Pair<String, String>?,
    artwork: @Composable (cover: String?, modifier: Modifier) -> Unit,
    onClear: () -> Unit,
    onRetry: (DownloadHistory.Entry) -> Unit,
    onSelect: (DownloadHistory.Entry) -> Unit,
) {
    val t = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing)) {
        // The weighted "History" label takes the free width, which keeps "Clear" at the right end
        // of the header.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "History",
                color = t.textSecondary,
                style = Typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            Text(
                "Clear",
                color = t.accent,
                style = Typography.labelLarge,
                modifier = Modifier.onPress(onClear),
            )
        }
        // The rail colour is read once and shared by every history row, rather than being computed
        // inside the loop.
        val rail = railColor()
        // Only the row whose id matches `selected.first` receives `selected.second`. For example,
        // with ("a", "x"), item "a" gets "x" and every other item gets null. A null `selected`
        // gives null to all rows.
        items.forEach { item ->
            SelectionItem(item, selected?.takeIf { it.first == item.id }?.second, artwork, rail, { onRetry(item) }) { onSelect(item) }
        }
    }
}

/**
 * The done and failed dots use fixed colours that do not change with the theme. The downloading
 * and waiting dots take theme colours instead.
 */
private val DoneDotColor = Color(0xFF34C759)
private val FailedDotColor = Color(0xFFFF9500)

@Composable
internal fun BatchTrackRow(track: BatchTrack) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tracks still waiting are dimmed with the secondary text colour, while all other statuses
        // use the primary colour.
        Text(
            text = track.title,
            modifier = Modifier.weight(1f),
            color = if (track.status == BatchTrack.Status.WAITING) colors.textSecondary else colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Typography.bodySmall,
        )
        // Small status dot, described for accessibility
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(
                    when (track.status) {
                        // Both `when` expressions cover all four statuses. If a status is added,
                        // each of them must gain a branch for the file to compile.
                        BatchTrack.Status.DONE -> DoneDotColor
                        BatchTrack.Status.FAILED -> FailedDotColor
                        BatchTrack.Status.DOWNLOADING -> colors.accent
                        BatchTrack.Status.WAITING -> colors.outline
                    }
                )
                .semantics {
                    contentDescription = when (track.status) {
                        BatchTrack.Status.DONE -> "Done"
                        BatchTrack.Status.FAILED -> "Failed"
                        BatchTrack.Status.DOWNLOADING -> "Downloading"
                        // The WAITING status is announced as "Queued", not "Waiting".
                        BatchTrack.Status.WAITING -> "Queued"
                    }
                }
        )
    }
}
