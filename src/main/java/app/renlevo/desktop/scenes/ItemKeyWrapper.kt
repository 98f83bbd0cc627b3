/*
 * Turns an index into the key keySelector picks for the album there.
 */
package app.renlevo.desktop.scenes

class ItemKeyWrapper(
    private val keySelector: (Any?) -> Any?,
    private val albums: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = keySelector(albums[i])
}
