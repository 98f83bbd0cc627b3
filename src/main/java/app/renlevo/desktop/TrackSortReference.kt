package app.renlevo.desktop

import app.renlevo.android.model.TrackSort

/**
 * Wraps setPlaylistTrackSort so it can be passed as a (TrackSort) -> Unit callback.
 */
internal class TrackSortReference(
    private val context: AppContext,
) : (TrackSort) -> Unit {
    fun applyTrackSort(sort: TrackSort) =
        context.setPlaylistTrackSort(sort)

    override fun invoke(value: TrackSort) = applyTrackSort(value)
}
