package app.renlevo.desktop.scenes

/** Maps an index to the value computed from the index and the item at it. */
class IndexedItemMapper(
    private val mapper: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * items[index] throws for an index outside 0 until items.size.
     */
    private fun itemAt(index: Int): Any = mapper(index, items[index])
    override fun invoke(index: Int): Any = itemAt(index)
}
