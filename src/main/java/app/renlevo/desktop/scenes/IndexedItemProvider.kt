/*
 * Looks up the item at an index and returns it through mapper.
 */
package app.renlevo.desktop.scenes

internal class IndexedItemProvider(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return mapper(items[index])
    }
}
