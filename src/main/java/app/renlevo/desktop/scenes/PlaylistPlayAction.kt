/*
 * Binds a play callback to one playlist, so a menu click can call it without arguments.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

internal class PlaylistPlayAction(
    private val onPlay: (Playlist) -> Unit,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() {
        onPlay(playlist)
    }
}
