/*
 * Callback that stores a PlaylistTrackSort by copying the current settings with playlistTrackSort
 * set to the sort's name.
 */
package app.renlevo.desktop

import app.renlevo.desktop.scenes.PlaylistTrackSort as TrackSort

internal class TrackSortReference(
    private val context: AppContext,
) : (TrackSort) -> Unit {
    fun applyTrackSort(sort: TrackSort) =
        context.settingsStore.update { it.copy(playlistTrackSort = sort.name) }

    override fun invoke(value: TrackSort) = applyTrackSort(value)
}
