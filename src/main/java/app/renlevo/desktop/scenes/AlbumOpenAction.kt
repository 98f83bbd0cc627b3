/*
 * Binds one album to the open callback as a no-argument handler.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

internal class AlbumOpenAction(
    private val onOpen: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override operator fun invoke() = onOpen(album)
}
