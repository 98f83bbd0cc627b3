package app.renlevo.desktop.scenes

class IndexedItemKey(private val items: List<*>) {
    // All items share the default (null) content type; an invalid index still fails on lookup.
    fun key(index: Int): Any? {
        // The result is unused. The call only makes an out-of-range index throw
        // IndexOutOfBoundsException.
        items[index]
        return null
    }
}
