package app.renlevo.desktop.scenes

/** Content type of each lazy list item; all items share the same `null` type. */
class ItemKeyMapper(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here; the element itself is unused.
        items[index]
        return null
    }
}
