/*
 * Binds one album to a click callback, so invoking it passes that album on.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

internal class AlbumClickAction(private val onClick: (Album) -> Unit, private val album: Album) : () -> Unit {
    override fun invoke() = onClick(album)
}
