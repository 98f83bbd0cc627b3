package app.renlevo.desktop.scenes

class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * With NullFunction, every valid idx maps to null. An idx outside items throws.
     */
    override fun invoke(idx: Int): Any? = transform(items[idx])
}
