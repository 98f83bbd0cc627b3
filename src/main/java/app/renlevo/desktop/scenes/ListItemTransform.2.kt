/*
 * Maps an index to function applied to that list element, accepting any Number truncated to Int.
 */
package app.renlevo.desktop.scenes

/** List item transform */
class ListItemTransform(
    private val function: (Any?) -> Any?,
    private val list: kotlin.collections.List<Any?>
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? = function(list[index])
    override fun invoke(p1: Any?): Any? = mapAt((p1 as Number).toInt())
}
