/*
 * Defers calling menuBuilder with the track and action callback until invoked.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** Builds context menu items for a single track. */
internal class TrackSectionSupplier(
    private val menuBuilder: (Track, () -> Unit) -> List<MenuItem>,
    private val track: Track,
    private val onAction: () -> Unit
) : () -> List<MenuItem> {
    /**
     * menuBuilder runs again on every invoke. Results are not stored.
     */
    private fun buildItems(): List<MenuItem> = menuBuilder(track, onAction)
    override fun invoke(): List<MenuItem> = buildItems()
}
