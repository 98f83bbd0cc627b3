/*
 * Binds an index and a track list, so callback(index, tracks) can later run without arguments.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

private class TrackListCallback(
	private val callback: (Int, List<Track>) -> Unit,
	private val index: Int,
	private val tracks: List<Track>
): () -> Unit
{
	override operator fun invoke() = callback(index, tracks)
}
