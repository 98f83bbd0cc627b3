package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

internal class PlaylistContextMenu(
    private val onPlay: ((Playlist) -> Unit)?,
    private val onShuffle: ((Playlist) -> Unit)?,
    private val onPin: ((Playlist) -> Unit)?,
    private val playlist: Playlist,
    private val pinned: Boolean,
) : () -> List<androidx.compose.foundation.ContextMenuItem> {
    /**
     * Items always come in the order Play, Shuffle, Pin. A null callback drops its item, so all
     * three null gives an empty list.
     */
    override fun invoke(): List<androidx.compose.foundation.ContextMenuItem> =
        buildList {
            if (onPlay != null) {
                add(androidx.compose.foundation.ContextMenuItem("Play", PlaylistPlayAction(onPlay, playlist)))
            }
            if (onShuffle != null) {
                add(
                    androidx.compose.foundation.ContextMenuItem(
                        "Shuffle",
                        PlaylistShuffleAction(onShuffle, playlist),
                    ),
                )
            }
            if (onPin != null) {
                add(
                    androidx.compose.foundation.ContextMenuItem(
                        if (pinned) "Unpin" else "Pin to Top",
                        PlaylistPinAction(onPin, playlist),
                    ),
                )
            }
        }
}
