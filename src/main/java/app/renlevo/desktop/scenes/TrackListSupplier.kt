/*
 * Produces context menu items for the matching tracks when invoked, passing the per-track items
 * through a TrackSectionSupplier.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** Builds the context menu items for the given tracks. */
internal class TrackListSupplier(
    private val tracks: List<Track>,
    private val menuBuilder: (Track, () -> Unit) -> List<MenuItem>,
    private val track: Track,
    private val onAction: () -> Unit
) : () -> List<MenuItem> {
    /**
     * A new TrackSectionSupplier is created on each call, so nothing is cached between calls.
     */
    private fun loadItems(): List<MenuItem> = buildTrackMenus(tracks, TrackSectionSupplier(menuBuilder, track, onAction))
    override fun invoke(): List<MenuItem> = loadItems()
}
