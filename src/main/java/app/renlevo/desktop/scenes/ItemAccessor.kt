package app.renlevo.desktop.scenes

/** Per-index lookup that reads the item at [index] and always yields null. */
class ItemAccessor(private val items: List<*>) {
    /**
     * The list read throws IndexOutOfBoundsException when index is outside the list.
     */
    fun getItem(index: Int): Any? {
        items[index]
        return null
    }
}
