/*
 * Binds one album to the menu callback as a no-argument handler.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

internal class AlbumMenuAction(
    private val onMenu: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override operator fun invoke() = onMenu(album)
}
