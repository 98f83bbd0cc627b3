/*
 * Gives null as the content type for every index, after reading the item at that index.
 */
package app.renlevo.desktop.scenes

class NullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun contentTypeAt(index: Int): Any? {
        @Suppress("unused")
        val item = items[index]
        return null
    }

    override fun invoke(index: Int): Any? = contentTypeAt(index)
}
