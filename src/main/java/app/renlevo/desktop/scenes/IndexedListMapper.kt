/*
 * Turns a list and a transform into an index function that computes transform(items[index]) on
 * every call.
 */
package app.renlevo.desktop.scenes

class IndexedListMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    override fun invoke(index: Int): R = transform(items[index])
}
