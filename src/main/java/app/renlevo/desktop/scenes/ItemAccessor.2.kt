package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class ItemAccessor(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = itemAt(index)

    // Items carry no content type; the list is still read at the index.
    internal fun itemAt(index: Int): Any? {
        // An index outside the list throws here instead of returning null.
        items[index]
        return null
    }
}
