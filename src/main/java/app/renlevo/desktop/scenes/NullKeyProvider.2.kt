package app.renlevo.desktop.scenes

/** Reads the item at the index and returns null for it. */
class NullKeyProvider(
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Indexing still throws when out of range, and every valid index yields null.
     */
    private fun keyAt(index: Int): Any? = items[index].let { null }
    override fun invoke(index: Int): Any? = keyAt(index)
}
