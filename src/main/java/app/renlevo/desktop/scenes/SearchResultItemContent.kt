/*
 * Draws one search-result track row. Its selected state is read from a shared SelectionState keyed
 * by track id, and selection gestures on the row are routed back into that state.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget

private class SearchResultItemContent(
	private val track: Track,
	private val index: Int,
	private val onClick: () -> Unit,
	private val content: @Composable (String, Modifier) -> Unit,
	private val selection: SelectionState<String>,
	private val tracks: List<Track>,
	private val results: SearchResults
)
{
	@Composable
	internal operator fun invoke()
	{
		val selected = selection.isSelected(track.id)
		// Remembered per selection, track and results. The handler passes results.tracks rather
		// than the tracks group given to the row.
		val onItemSelected = androidx.compose.runtime.remember(selection, track, results) {
			{ target: TrackTarget ->
				selection.handleTrackSelection(target, track, results.tracks)
			}
		}
		LibraryTrackRow(track, index, false, onClick, content, isSelected = selected, groupTracks = tracks, onSelect = onItemSelected)
	}
}
