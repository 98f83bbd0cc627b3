package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** Builds context menu items for a single track. */
internal class TrackSectionSupplier(
    private val menuBuilder: (Track, () -> Unit) -> List<ContextMenuItem>,
    private val track: Track,
    private val onAction: () -> Unit
) : () -> List<ContextMenuItem> {
    /**
     * Each call runs menuBuilder again, so items are never cached between invocations.
     */
    private fun buildItems(): List<ContextMenuItem> = menuBuilder(track, onAction)
    override fun invoke(): List<ContextMenuItem> = buildItems()
}
