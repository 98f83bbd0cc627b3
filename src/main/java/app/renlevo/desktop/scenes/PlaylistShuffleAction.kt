/*
 * Binds a shuffle callback to one playlist, so a menu click can call it without arguments.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

internal class PlaylistShuffleAction(
    private val onShuffle: (Playlist) -> Unit,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() {
        onShuffle(playlist)
    }
}
