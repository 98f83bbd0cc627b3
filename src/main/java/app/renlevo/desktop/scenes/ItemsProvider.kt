/*
 * Defers a menu builder: each call applies action to the captured track and onDone, returning the
 * menu items.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class ItemsProvider(
    private val action: (Track, () -> Unit) -> List<MenuItem>,
    private val track: Track,
    private val onDone: () -> Unit,
) : () -> List<MenuItem> {
    override fun invoke() = provideItems()

    internal fun provideItems() = action(track, onDone)
}
