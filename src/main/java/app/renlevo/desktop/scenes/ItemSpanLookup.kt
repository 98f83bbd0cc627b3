/*
 * Maps a grid index to whatever the span selector returns for that item.
 */
package app.renlevo.desktop.scenes

class ItemSpanLookup(
    private val spanSelector: (Any?) -> Any?,
    private val items: List<Any>
) {
    operator fun invoke(index: Int): Any? = spanSelector(items[index])
}
