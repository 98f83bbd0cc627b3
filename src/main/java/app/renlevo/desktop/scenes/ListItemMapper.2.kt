/*
 * Turns an index into function(list[index]); invoke converts any Number with toInt, so 2.9 reads
 * index 2.
 */
package app.renlevo.desktop.scenes

/** List item mapper */
class ListItemMapper(
    private val function: (Any?) -> Any?,
    private val list: kotlin.collections.List<Any?>
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? = function(list[index])
    override fun invoke(p1: Any?): Any? = mapAt((p1 as Number).toInt())
}
