/*
 * Builds the context menu for a song row. It resolves the target tracks from the list, the current
 * selection ids and the row index, then passes them with the caller's callbacks to
 * songContextMenuItems.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackSelection

/** Supplies the song context-menu items for the tracks resolved from the selection at [index]. */
internal class TrackRowsBuilder(
    private val tracks: List<Track>,
    private val state: ListViewState,
    private val index: Int,
    private val onPlay: (List<Track>) -> Unit,
    private val onQueue: (List<Track>) -> Unit,
    private val onAddToPlaylist: (List<Track>, String) -> Unit,
    private val onShowAlbum: (Track) -> Unit,
    private val onShowMusicBrainz: (Track) -> Unit,
    private val onShowListenBrainz: (String) -> Unit,
    private val onRate: (List<Track>, Int) -> Unit,
) {
    /**
     * state.selection is read on each call, not at construction, so rebuilding the rows picks up
     * any selection change made since.
     */
    fun buildRows(): List<MenuItem> = songContextMenuItems(
        targets = TrackSelection.resolve(tracks, state.selection.ids, index),
        onSetRating = { targets -> onRate(targets, 0) },
        onPlay = onPlay,
        onQueue = onQueue,
        onAddToPlaylist = onAddToPlaylist,
        onOpenAlbum = onShowAlbum,
        onOpenInMusicBrainz = onShowMusicBrainz,
        onOpenInListenBrainz = onShowListenBrainz,
        SectionFooter.content(),
    )
}
