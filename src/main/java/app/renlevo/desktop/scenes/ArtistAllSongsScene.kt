/*
 * Renders an artist's full song list: a header with counts, play and shuffle buttons and an album
 * sort chip, an optional warning banner for albums that failed to load, then a spinner, error,
 * empty text or one row per track. When trackActions is supplied, a local selection mode can be
 * switched on from the top row. In that mode, row clicks toggle track ids in a selection set, and
 * an action bar is drawn over the bottom of the list. Bulk actions map the selected ids back to
 * tracks. Play, add-to-playlist and rate end selection mode after acting, while queue, download
 * and the optional send action keep it.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ArtistAlbumSort
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

// Bottom padding of the list while the selection bar is shown.
private val playerBarPadding = 72.dp

/**
 * The caller owns the track data, load status and callbacks. Only the selection-mode flag and the
 * selected id set live here, in remembered state.
 */
@Composable
fun ArtistAllSongsScene(
    title: String,
    tracks: List<Track>,
    failedAlbums: Int,
    totalAlbums: Int,
    isPartial: Boolean,
    subtitle: String?,
    albumSort: ArtistAlbumSort,
    onSortSelected: (ArtistAlbumSort) -> Unit,
    onTrackClick: (List<Track>, Int) -> Unit,
    onPlayAll: () -> Unit,
    onShuffleAll: () -> Unit,
    onRetry: () -> Unit,
    onViewAlbum: (() -> Unit)? = null,
    playerStatus: String? = null,
    onTrackMenu: ((Track, () -> Unit) -> List<MenuItem>)? = null,
    trackPicture: @Composable (String, Modifier) -> Unit = { _, _ -> },
    trackActions: TrackActions? = null
) {
    val colors = AppTheme.colors
    var isSelecting by remember { mutableStateOf(false) }
    val selection: SelectionState<String> = rememberSelectionState()
    // Ids are read fresh from selection.current on each recomposition, so the rows and the bar
    // always see the latest set.
    val selectedIds = selection.current.selectedIds
    StandsTheBarDownWhileSelecting(isSelecting)
    // Filtering the tracks list keeps list order and drops selected ids no longer present. For
    // example, tracks A, B, C with selection {C, A} give [A, C].
    val selectedTracks = tracks.filter { it.id in selectedIds }

    // Leaves selection mode and clears the selection.
    fun exitSelectionMode() {
        // Clearing the selection on exit means re-entering selection mode starts with nothing
        // checked.
        isSelecting = false
        selection.select(emptySet())
    }

    Box(Modifier.fillMaxSize().background(colors.background)) {
        // While selecting, the bottom padding grows to playerBarPadding so the last rows can
        // scroll clear of the overlaid action bar.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                Spacing.horizontal(),
                Spacing.top(),
                Spacing.horizontal(),
                if (isSelecting) playerBarPadding else Spacing.bottom()
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.small)
        ) {
            // The top row is added only when there is a back action or bulk actions to offer.
            // Otherwise the header starts the list.
            if (onViewAlbum != null || trackActions != null) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        onViewAlbum?.let { BackButton(it) }
                        Box(Modifier.weight(1f))
                        if (trackActions != null) {
                            // The second argument passes whether any tracks exist. Tapping while
                            // selecting exits and clears, and tapping otherwise just enters
                            // selection mode.
                            SelectToggleButton(isSelecting, tracks.isNotEmpty()) {
                                if (isSelecting) {
                                    exitSelectionMode()
                                } else {
                                    isSelecting = true
                                }
                            }
                        }
                    }
                }
            }

            item {
                Column(
                    Modifier.fillMaxWidth().padding(bottom = Spacing.medium),
                    verticalArrangement = Arrangement.spacedBy(Spacing.medium)
                ) {
                    Text(title, style = Typography.title, color = colors.textPrimary)
                    val stats = buildString {
                        // Example: 1234 tracks and 3 albums give "1,234 songs across 3 albums".
                        // The song count uses the default locale's grouping, but the album count
                        // is not grouped. A totalAlbums of 0 or less drops the "across" clause.
                        append(if (tracks.size == 1) "1 song" else "%,d songs".format(tracks.size))
                        if (totalAlbums > 0) {
                            append(" across ")
                            append(if (totalAlbums == 1) "1 album" else "$totalAlbums albums")
                        }
                    }
                    Text(stats, style = Typography.body, color = colors.textSecondary)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Spacing.medium)
                    ) {
                        ActionButton(Icons.Filled.PlayArrow, "Play", onPlayAll, primary = true)
                        ActionButton(Icons.Filled.Shuffle, "Shuffle", onShuffleAll)
                        Box(Modifier.weight(1f))
                        // The chip shows the current sort's label and offers every ArtistAlbumSort
                        // entry. The choice goes to the caller, which owns albumSort.
                        PopupChip(albumSort.label, ArtistAlbumSort.entries, { it.label }, onSortSelected)
                    }
                }
            }

            // The banner appears only when failedAlbums is positive. Exactly 1 takes the singular
            // wording.
            if (failedAlbums > 0) {
                item {
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(Shapes.small))
                            .background(colors.warning)
                            .padding(Spacing.cardPadding()),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Spacing.medium)
                    ) {
                        Icon(
                            Icons.Filled.WarningAmber,
                            contentDescription = null,
                            tint = colors.onWarning,
                            modifier = Modifier.size(16.dp)
                        )
                        val message = if (failedAlbums == 1) {
                            "1 album could not be loaded, so this list is incomplete."
                        } else {
                            "$failedAlbums albums could not be loaded, so this list is incomplete."
                        }
                        Text(message, style = Typography.body, color = colors.textSecondary)
                    }
                }
            }

            // Branch order matters when there are no tracks. A partial load shows the spinner even
            // if subtitle is set, and a non-null subtitle is shown as an error with retry only
            // after that. With at least one track, isPartial and subtitle are ignored here.
            if (tracks.isEmpty() && isPartial) {
                item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            } else if (tracks.isEmpty() && subtitle != null) {
                item { ErrorState(subtitle, onRetry) }
            } else if (tracks.isEmpty()) {
                item { Text("No songs") }
            } else {
                // onTrackClick receives the whole list plus the index, not just the track. The
                // toggle callback adds or removes this track's id, using the selectedIds captured
                // in this composition.
                itemsIndexed(tracks) { index, track ->
                    AllSongsRow(
                        track,
                        index,
                        playerStatus,
                        { onTrackClick(tracks, index) },
                        trackPicture,
                        selected = if (isSelecting) track.id in selectedIds else null,
                        onToggleSelected = {
                            selection.select(
                                if (track.id in selectedIds) selectedIds - track.id else selectedIds + track.id
                            )
                        }
                    )
                }
            }
        }

        // The bar requires both selection mode and trackActions. Without trackActions, the toggle
        // that enters the mode is never shown.
        if (isSelecting && trackActions != null) {
            val barModifier = Modifier.align(Alignment.BottomCenter)
            val selectedCount = selectedIds.size
            val totalCount = tracks.size
            // onRate stays null when trackActions has no rate action. Otherwise it wraps the
            // action with the empty-selection guard and then leaves selection mode.
            val onRate = trackActions.rate?.let { rate ->
                { value: Int ->
                    if (selectedTracks.isNotEmpty()) {
                        rate(selectedTracks, value)
                        exitSelectionMode()
                    }
                }
            }
            // The arguments are positional. They are the counts, then select all (every track id),
            // play, queue, add to playlist, download, the optional send action, a fixed true flag,
            // the modifier and rate. Each action does nothing when no selected id matches a track.
            MultiSelectActionBar(
                selectedCount,
                totalCount,
                { selection.select(tracks.map { it.id }.toSet()) },
                {
                    if (selectedTracks.isNotEmpty()) {
                        trackActions.play(selectedTracks)
                        exitSelectionMode()
                    }
                },
                {
                    // Queueing does not leave selection mode, unlike play, so the same selection
                    // can be acted on again.
                    if (selectedTracks.isNotEmpty()) {
                        trackActions.queue(selectedTracks)
                    }
                },
                {
                    if (selectedTracks.isNotEmpty()) {
                        trackActions.addToPlaylist(selectedTracks)
                        exitSelectionMode()
                    }
                },
                { if (selectedTracks.isNotEmpty()) trackActions.download(selectedTracks) },
                trackActions.sendToRockbox?.let { send -> { if (selectedTracks.isNotEmpty()) send(selectedTracks) } },
                true,
                barModifier,
                onRate
            )
        }
    }
}

@Composable
private fun AllSongsRow(
    track: Track,
    index: Int,
    playerStatus: String?,
    onClick: () -> Unit,
    trackPicture: @Composable (String, Modifier) -> Unit,
    selected: Boolean? = null,
    onToggleSelected: () -> Unit = {},
    highlighted: Boolean = false,
) {
    // playerStatus is compared directly with the track id, so a null value marks no row as
    // current.
    val isCurrent = playerStatus != null && track.id == playerStatus
    // A non-null selected marks selection mode. Its value is whether this row is checked.
    if (selected != null) {
        // In selection mode a click toggles the row instead of playing it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SelectionCheck(selected)
            // In this branch, LibraryTrackRow gets onToggleSelected instead of onClick, so
            // clicking a row never starts playback.
            LibraryTrackRow(
                track,
                index,
                isCurrent,
                onToggleSelected,
                trackPicture,
                isCurrent = isCurrent,
                showAlbum = true,
                isSelected = selected,
            )
        }
        // Returning here keeps the normal row from also being drawn.
        return
    }
    // Outside selection mode, the row's selected look comes from highlighted, which defaults to
    // false. The scene above never passes it.
    LibraryTrackRow(
        track,
        index,
        isCurrent,
        onClick,
        trackPicture,
        isCurrent = isCurrent,
        showAlbum = true,
        isSelected = highlighted,
    )
}
