/*
 * Zero-argument callback that passes SelectionActions.toggle of the favorites set and this track's
 * id to selection.select.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class FavoriteToggle(
    private val selection: SelectionState<String>,
    private val favorites: Set<String>,
    private val track: Track,
) : () -> Unit {
    override fun invoke() = toggleFavorite()

    internal fun toggleFavorite() {
        selection.select(SelectionActions.toggle(favorites, track.id))
    }
}
