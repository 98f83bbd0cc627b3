/*
 * Maps a grid index to the type that the selector gives for that item.
 */
package app.renlevo.desktop.scenes

class ItemTypeLookup(
    private val typeSelector: (Any?) -> Any?,
    private val items: List<Any>
) {
    operator fun invoke(index: Int): Any? = typeSelector(items[index])
}
