/*
 * Binds one Album to a callback; each invoke or perform call passes it that album.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

class EditAction(private val action: (Album) -> Unit, private val album: Album) : () -> Unit {
    override fun invoke() { perform() }
    fun perform() { action(album) }
}
