/*
 * Wraps a callback and its playlist so that onClick needs no arguments.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

internal class PlaylistPressAction(
    private val action: (Playlist) -> Unit,
    private val playlist: Playlist
) {
    fun onClick() { action(playlist) }
}
