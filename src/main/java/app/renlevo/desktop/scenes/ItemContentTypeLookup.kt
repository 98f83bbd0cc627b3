/*
 * Turns a grid index into a content type by applying the selector to that item.
 */
package app.renlevo.desktop.scenes

class ItemContentTypeLookup(
    private val contentTypeSelector: (Any?) -> Any?,
    private val items: List<Any>
) {
    operator fun invoke(index: Int): Any? = contentTypeSelector(items[index])
}
