/*
 * Turns a key function of index and item into a lookup by index alone.
 */
package app.renlevo.desktop.scenes

class ItemKeyMapper(
    private val keyOf: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun keyAt(index: Int): Any? = keyOf(index, items[index])

    override fun invoke(index: Int): Any? = keyAt(index)
}
