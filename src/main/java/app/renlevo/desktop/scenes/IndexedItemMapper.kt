package app.renlevo.desktop.scenes

/** Applies the transform to the list item at the given index. */
private class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie in 0 until list.size, or the lookup throws before transform runs.
     */
    override fun invoke(index: Int): Any? = transform(list[index])
}
