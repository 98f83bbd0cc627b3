/*
 * Runs before, then calls onTracks with the stored index and results.tracks.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track

private class TrackPageSelectAction(
	private val before: () -> Unit,
	private val onTracks: (Int, List<Track>) -> Unit,
	private val index: Int,
	private val results: SearchResults
): () -> Unit
{
	override operator fun invoke()
	{
		before()
		// results.tracks is read at each invocation, not at construction.
		onTracks(index, results.tracks)
	}
}
