/*
 * Turns an index into the content type of the album at that position.
 */
package app.renlevo.desktop.scenes

class ContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val albums: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(albums[i])
}
