/*
 * Renders one lyric search result as a library track row, marked selected when the selection state
 * holds the lyric's track id. The constructor captures everything the row needs. Invoke builds a
 * TrackSelectLambda over the selection, the lyric and tracks2, then passes it to LibraryTrackRow
 * with tracks as the group.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

private class ResultTrackRow(
    private val lyric: Lyric,
    private val index: Int,
    private val onClick: kotlin.Function0<kotlin.Unit>,
    private val content: @Composable ((String, Modifier) -> Unit),
    private val selection: SelectionState<String>,
    private val tracks: List<Track>,
    private val tracks2: List<Track>,
) {
    @Composable
    operator fun invoke() {
        val track = lyric.track
        val selected = selection.isSelected(lyric.track.id)
        // Keyed on selection, lyric and tracks2, so the callback instance is reused across
        // recompositions until one of them changes.
        val onSelect = remember(selection, lyric, tracks2) { TrackSelectLambda(selection, lyric, tracks2) }
        LibraryTrackRow(track, index, false, onClick, content, isSelected = selected, groupTracks = tracks, onSelect = onSelect)
    }
}
