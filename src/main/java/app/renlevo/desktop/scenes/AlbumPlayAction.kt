/*
 * Binds one album to the play callback as a no-argument handler.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

internal class AlbumPlayAction(
    private val onPlay: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override operator fun invoke() = onPlay(album)
}
