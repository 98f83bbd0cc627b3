package app.renlevo.desktop.scenes

/**
 * Maps an index of a lazy list to a value of the list item at it (its key or content type):
 * [transform] gets the index and the item. The second constructor takes a transform of the item
 * alone.
 */
class IndexedItemMapper(
    private val transform: (Int, Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    constructor(transform: (Any?) -> Any?, list: List<Any?>) : this({ _, item -> transform(item) }, list)

    /**
     * The index must lie in 0 until list.size, or the lookup throws before transform runs.
     */
    override fun invoke(index: Int): Any? = transform(index, list[index])
}
