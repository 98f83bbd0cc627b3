/*
 * Applies function to the list element at an index; an index outside the list throws
 * IndexOutOfBoundsException.
 */
package app.renlevo.desktop.scenes

/** List item projector */
class ListItemProjector(
    private val function: (Any?) -> Any?,
    private val list: kotlin.collections.List<Any?>
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? = function(list[index])
    override fun invoke(p1: Any?): Any? = mapAt((p1 as Number).toInt())
}
