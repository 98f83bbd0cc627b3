/*
 * Always returns null, but reads the item first, so an out-of-range index still throws.
 */
package app.renlevo.desktop.scenes

class NullItemLookup(
    private val items: List<Any>
) {
    operator fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
