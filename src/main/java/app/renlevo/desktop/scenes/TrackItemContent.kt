/*
 * Maps one track and its selection state onto a LibraryTrackRow, deciding the playing, selected
 * and grouping flags.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.renlevo.android.model.Track

/** Renders a single track row with its selection state. */
@Composable
internal fun TrackItemContent(
    selectedId: String?,
    track: Track,
    selection: SelectionState<String>,
    menuTracks: List<Track>,
    index: Int,
    onPlay: () -> Unit,
    content: @Composable (id: String, modifier: Modifier) -> Unit,
    highlight: Boolean,
    siblings: List<Track>
) {
    // A null selectedId marks no row as playing. Otherwise only the track with an equal id is
    // marked.
    val selected = selectedId != null && track.id == selectedId
    val isSelected = selection.isSelected(track.id)
    // Group tracks are passed only when more than one track matches. For example, a size of 1
    // gives null.
    val list2 = if (menuTracks.size > 1) menuTracks else null
    // The onSelect handler is remembered, keyed on selection, track and siblings.
    LibraryTrackRow(
        track = track,
        index = index,
        isPlaying = selected,
        onClick = onPlay,
        coverContent = content,
        isEqualizerActive = highlight,
        isSelected = isSelected,
        showAlbum = true,
        onSelect = remember(selection, track, siblings) { TrackSelectionHandler(selection, track, siblings) },
        groupTracks = list2
    )
}
