/*
 * Works like TrackChoicesLoader, except the items are built for the track held by the stored
 * lyric.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

private class TrackChoicesLoaderAlt(
	private val tracks: List<Track>,
	private val build: (Track, () -> Unit) -> List<MenuItem>,
	private val lyric: Lyric,
	private val onDone: () -> Unit
): () -> List<MenuItem>
{
	override operator fun invoke(): List<MenuItem>
	{
		// lyric.track is read when the lambda runs, not when the loader is created.
		return trackMenuItems(tracks) { build(lyric.track, onDone) }
	}
}
