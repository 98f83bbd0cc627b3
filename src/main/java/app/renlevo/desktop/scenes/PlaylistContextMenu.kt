/*
 * Builds a playlist's context menu each time it is invoked, with Play, Shuffle and Pin entries in
 * that order. Each entry is added only when its callback is non-null, so with no callbacks the
 * list is empty. Every click is an action object that binds its callback to this playlist. The pin
 * label is "Unpin" when pinned is true, otherwise "Pin to Top".
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

internal class PlaylistContextMenu(
    private val onPlay: ((Playlist) -> Unit)?,
    private val onShuffle: ((Playlist) -> Unit)?,
    private val onPin: ((Playlist) -> Unit)?,
    private val playlist: Playlist,
    private val pinned: Boolean,
) : () -> List<MenuItem> {
    override fun invoke(): List<MenuItem> =
        buildList {
            if (onPlay != null) {
                add(MenuItem.ToggleItem("Play", onClick = PlaylistPlayAction(onPlay, playlist)))
            }
            if (onShuffle != null) {
                add(
                    MenuItem.ToggleItem(
                        "Shuffle",
                        onClick = PlaylistShuffleAction(onShuffle, playlist),
                    ),
                )
            }
            if (onPin != null) {
                add(
                    MenuItem.ToggleItem(
                        if (pinned) "Unpin" else "Pin to Top",
                        onClick = PlaylistPinAction(onPin, playlist),
                    ),
                )
            }
        }
}
