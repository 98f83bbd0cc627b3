/*
 * Maps a grid index to the key that the selector derives from that item.
 */
package app.renlevo.desktop.scenes

class ItemKeyLookup(
    private val keySelector: (Any?) -> Any?,
    private val items: List<Any>
) {
    operator fun invoke(index: Int): Any? = keySelector(items[index])
}
