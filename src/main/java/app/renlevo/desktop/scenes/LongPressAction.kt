/*
 * Binds an Album to a two-argument callback; each call supplies only the Int, which is passed
 * through unchanged.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

class LongPressAction(private val action: (Album, Int) -> Unit, private val album: Album) : (Int) -> Unit {
    override fun invoke(index: Int) { performWithIndex(index) }
    fun performWithIndex(index: Int) { action(album, index) }
}
