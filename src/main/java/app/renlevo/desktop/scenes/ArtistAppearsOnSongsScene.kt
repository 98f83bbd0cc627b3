package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

/**
 * The "Appears On" list for an artist: the songs that credit the artist on somebody else's album.
 * Shows a header with Play and Shuffle, a note when the list may be cut off at 200 songs, and then
 * the loading, error or empty state, or one row per song.
 */
@Composable
fun ArtistAppearsOnSongsScene(
    artistName: String,
    tracks: List<Track>,
    isLoading: Boolean,
    /** Message for the failed-load state; null when there was no error. */
    emptyActionLabel: String?,
    /** True when the list may be cut off at 200 songs. */
    truncated: Boolean,
    onPlayFrom: (List<Track>, Int) -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    onNamedAction: () -> Unit,
    /** Shown as a back row above the header when not null. */
    onTopAction: (() -> Unit)? = null,
    selectedTrackId: String? = null,
    /**
     * Optional per-track context menu. Receives the track and the callback that plays it, and
     * returns the menu items for that row.
     */
    trackMenu: ((Track, () -> Unit) -> List<MenuItem>)? = null,
    coverContent: @Composable (artUrl: String, modifier: Modifier) -> Unit = { _, _ -> },
) {
    // Multi-select state for the track rows.
    val selection = rememberSelectionState<String>()
    val colors = AppTheme.colors

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
        contentPadding = PaddingValues(
            start = Spacing.horizontalPadding,
            top = Spacing.topPadding,
            end = Spacing.horizontalPadding,
            bottom = Spacing.bottomPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
    ) {
        // The back row is the first item only when a back action exists; otherwise the header
        // comes first.
        if (onTopAction != null) item { BackButton(onTopAction) }

        item {
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.smallSpacing),
                verticalArrangement = Arrangement.spacedBy(Spacing.smallSpacing),
            ) {
                Text(
                    text = "Appears On",
                    style = Typography.titleStyle(),
                    color = colors.onSurface,
                )
                // Singular only for exactly one; zero reads "0 songs". "%,d" groups digits by the
                // default locale, so 1234 becomes "1,234 songs" in English.
                val countLabel = if (tracks.size == 1) "1 song" else "%,d songs".format(tracks.size)
                Text(
                    text = "$countLabel crediting $artistName",
                    style = Typography.bodyStyle(),
                    color = colors.onSurfaceVariant,
                )
                // Play and Shuffle are hidden while the list is empty, which includes the loading
                // and error states.
                if (tracks.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Spacing.smallSpacing),
                    ) {
                        ActionButton(
                            icon = Icons.Filled.PlayArrow,
                            label = "Play",
                            onClick = onPlay,
                            primary = true,
                        )
                        ActionButton(
                            icon = Icons.Filled.Shuffle,
                            label = "Shuffle",
                            onClick = onShuffle,
                        )
                        // Takes the leftover width so the two buttons stay packed at the start of
                        // the row.
                        Box(modifier = Modifier.weight(1f))
                    }
                }
            }
        }

        // Shown before the rows when the list may not hold every guest appearance.
        if (truncated) {
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Shapes.cardRadius()))
                        .background(colors.surface)
                        .padding(Spacing.cardPadding()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.smallSpacing),
                ) {
                    // The icon is decorative; the text next to it carries the message.
                    Icon(
                        imageVector = Icons.Filled.WarningAmber,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.warning,
                    )
                    // This text states 200 on its own, so it must change along with whatever limit
                    // sets the truncated flag.
                    Text(
                        text = "Showing the first 200 songs the server returned.",
                        style = Typography.bodyStyle(),
                        color = colors.onSurfaceVariant,
                    )
                }
            }
        }

        when {
            // Branch order matters: rows already loaded win over the spinner and the error, so a
            // refresh or failure never hides songs on screen. The spinner only shows while the
            // list is still empty, and an error message beats the generic empty note.
            tracks.isEmpty() && isLoading ->
                item { Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
            tracks.isEmpty() && emptyActionLabel != null ->
                item { ErrorState(message = emptyActionLabel, onRetry = onNamedAction) }
            tracks.isEmpty() ->
                item {
                    EmptyState(
                        title = "No guest appearances",
                        message = "Nothing in this library credits $artistName on somebody else's album.",
                    )
                }
            else -> itemsIndexed(tracks) { index, track ->
                // Plays the list starting from this row.
                val onPlayTrack: () -> Unit = { onPlayFrom(tracks, index) }
                // The rows in this list that stand for the same song.
                val matches = selection.matchingTracks(track, tracks)
                // Without a menu builder the row is shown bare, with no menu wrapper.
                if (trackMenu != null) {
                    contextMenuArea(
                        items = { trackMenu(track, onPlayTrack) },
                    ) {
                        // The dimmed state comes from multi-select and is separate from the
                        // selectedTrackId highlight. A selection gesture is handled against the
                        // whole list.
                        AppearsOnSongRow(track, index, selectedTrackId, onPlayTrack, coverContent, dimmed = selection.isSelected(track.id), matches = matches, onTrackSelected = { target -> selection.handleTrackSelection(target, track, tracks) })
                    }
                } else {
                    // Same row as above, only without the context menu.
                    AppearsOnSongRow(track, index, selectedTrackId, onPlayTrack, coverContent, dimmed = selection.isSelected(track.id), matches = matches, onTrackSelected = { target -> selection.handleTrackSelection(target, track, tracks) })
                }
            }
        }
    }
}

/**
 * One song row. The index is its position in tracks, which is also the start index used for
 * playback.
 */
@Composable
private fun AppearsOnSongRow(
    track: Track,
    index: Int,
    selectedTrackId: String?,
    onPlay: () -> Unit,
    coverContent: @Composable (artUrl: String, modifier: Modifier) -> Unit,
    dimmed: Boolean = false,
    matches: List<Track> = emptyList(),
    onTrackSelected: ((TrackTarget) -> Unit)? = null,
) {
    // A null selectedTrackId selects no row, even if a track id were somehow null.
    val isSelected = selectedTrackId != null && track.id == selectedTrackId
    // Delegates to the shared library track row; matching rows are only passed on when there is more than one.
    LibraryTrackRow(
        track = track,
        index = index,
        isPlaying = isSelected,
        onClick = onPlay,
        coverContent = coverContent,
        isCurrent = isSelected,
        showAlbum = true,
        isSelected = dimmed,
        groupTracks = if (matches.size > 1) matches else null,
        onSelect = onTrackSelected,
    )
}
