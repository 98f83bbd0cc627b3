/*
 * Hands the selector both the index and the list item at that index.
 */
package app.renlevo.desktop.scenes

class IndexedItemLookup(
    private val indexedSelector: (Int, Any) -> Any,
    private val items: List<Any>
) {
    operator fun invoke(index: Int): Any = indexedSelector(index, items[index])
}
