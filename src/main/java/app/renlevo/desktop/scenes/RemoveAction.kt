/*
 * Binds one Album to a callback; invoke and perform both pass that album to it.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

class RemoveAction(private val action: (Album) -> Unit, private val album: Album) : () -> Unit {
    override fun invoke() { perform() }
    fun perform() { action(album) }
}
