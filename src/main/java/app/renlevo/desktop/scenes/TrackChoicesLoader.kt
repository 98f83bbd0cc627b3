/*
 * Supplies menu items on demand by calling trackMenuItems with tracks and a lambda that builds
 * items for the stored track.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

private class TrackChoicesLoader(
	private val tracks: List<Track>,
	private val build: (Track, () -> Unit) -> List<MenuItem>,
	private val track: Track,
	private val onDone: () -> Unit
): () -> List<MenuItem>
{
	override operator fun invoke(): List<MenuItem>
	{
		return trackMenuItems(tracks) { build(track, onDone) }
	}
}
