/*
 * Zero-argument callback that runs before, then hands the captured playlist to onConfirm.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

private class PlaylistConfirmAction(
	private val before: () -> Unit,
	private val onConfirm: (Playlist) -> Unit,
	private val playlist: Playlist
): () -> Unit
{
	override operator fun invoke()
	{
		before()
		onConfirm(playlist)
	}
}
