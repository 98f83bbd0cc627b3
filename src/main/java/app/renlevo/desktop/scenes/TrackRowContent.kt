/*
 * Draws one library track row: it derives the playing and selected flags from selectedId and the
 * selection state, remembers a selection handler bound to selectionTracks, and forwards everything
 * to LibraryTrackRow.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

internal class TrackRowContent(
    private val track: Track,
    private val index: Int,
    private val selectedId: String?,
    private val onClick: () -> Unit,
    private val content: (@Composable (String, Modifier) -> Unit)?,
    private val selection: SelectionState<String>,
    private val tracks: List<Track>,
    private val selectionTracks: List<Track>,
) {
    @Composable
    fun render() {
        // With no selectedId, no row counts as playing.
        val isActive = selectedId != null && track.id == selectedId
        val isSelected = selection.isSelected(track.id)
        // Rebuilt only when selection, track or selectionTracks change, so the row keeps one
        // handler across recompositions.
        val selectionHandler = remember(selection, track, selectionTracks) {
            SelectionHandler(selection, track, selectionTracks)
        }
        LibraryTrackRow(
            track = track,
            index = index,
            isPlaying = isActive,
            onClick = onClick,
            coverContent = content,
            isSelected = isSelected,
            // Only a selection of more than one track is handed to the row.
            groupTracks = if (tracks.size > 1) tracks else null,
            onSelect = selectionHandler,
        )
    }
}
