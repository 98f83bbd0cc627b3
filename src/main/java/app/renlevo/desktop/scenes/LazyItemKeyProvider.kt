package app.renlevo.desktop.scenes

internal class LazyItemKeyProvider(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Always returns null, but an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? {
        // The item is looked up, but no value is given for it.
        items[index]
        return null
    }
}
