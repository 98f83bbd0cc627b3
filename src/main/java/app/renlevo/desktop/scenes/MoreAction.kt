/*
 * Binds one Album to a callback, so invoking this with no arguments calls it with that album.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

class MoreAction(private val action: (Album) -> Unit, private val album: Album) : () -> Unit {
    override fun invoke() { perform() }
    fun perform() { action(album) }
}
