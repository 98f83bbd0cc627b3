/*
 * Zero-argument callback that runs before first, then hands its stored artist to onArtist.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Artist

private class ArtistSelectAction(
	private val before: () -> Unit,
	private val onArtist: (Artist) -> Unit,
	private val artist: Artist
): () -> Unit
{
	override operator fun invoke()
	{
		before()
		onArtist(artist)
	}
}
