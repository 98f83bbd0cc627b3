/*
 * Builds context-menu items on demand by handing the items list and an ItemsProvider for the track
 * to TrackMatcher.withMatches.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class TrackItemsLoader(
    private val items: List<Track>,
    private val action: (Track, () -> Unit) -> List<MenuItem>,
    private val track: Track,
    private val onDone: () -> Unit,
) : () -> List<MenuItem> {
    override fun invoke() = buildItems()

    internal fun buildItems() = TrackMatcher.withMatches(items, ItemsProvider(action, track, onDone))
}
