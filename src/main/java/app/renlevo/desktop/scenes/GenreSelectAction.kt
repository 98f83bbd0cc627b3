/*
 * Zero-argument callback that runs before, then passes the stored genre to onGenre.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Genre

private class GenreSelectAction(
	private val before: () -> Unit,
	private val onGenre: (Genre) -> Unit,
	private val genre: Genre
): () -> Unit
{
	override operator fun invoke()
	{
		before()
		onGenre(genre)
	}
}
