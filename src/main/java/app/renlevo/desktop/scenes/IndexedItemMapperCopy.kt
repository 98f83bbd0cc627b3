/*
 * Maps a list index to the single-argument transform of the item stored there.
 */
package app.renlevo.desktop.scenes

private class IndexedItemMapperCopy(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(list[index])
    }
}
