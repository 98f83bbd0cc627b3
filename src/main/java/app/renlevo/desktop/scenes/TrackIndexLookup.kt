package app.renlevo.desktop.scenes

class TrackIndexLookup(private val items: List<Any>) : (Int) -> Any? {
    // The item is read, but no content type is assigned to it.
    fun itemAt(index: Int): Any? {
        // The read makes an out-of-range index throw; null is returned for every valid index.
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? = itemAt(index)
}
