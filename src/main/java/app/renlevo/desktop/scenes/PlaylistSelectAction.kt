/*
 * Zero-argument callback that calls before first and then passes its playlist to onSelect.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

private class PlaylistSelectAction(
	private val before: () -> Unit,
	private val onSelect: (Playlist) -> Unit,
	private val playlist: Playlist
): () -> Unit
{
	override operator fun invoke()
	{
		before()
		onSelect(playlist)
	}
}
