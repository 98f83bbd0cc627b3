/*
 * Binds a pin callback to one playlist, so a menu click can call it without arguments.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

internal class PlaylistPinAction(
    private val onPin: (Playlist) -> Unit,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() {
        onPin(playlist)
    }
}
