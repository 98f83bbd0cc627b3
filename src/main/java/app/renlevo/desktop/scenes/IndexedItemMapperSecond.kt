/*
 * Turns an index into the content type of the playlist at that position.
 */
package app.renlevo.desktop.scenes

class IndexedItemMapperSecond(
    private val contentType: (Any?) -> Any?,
    private val playlists: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(playlists[i])
}
