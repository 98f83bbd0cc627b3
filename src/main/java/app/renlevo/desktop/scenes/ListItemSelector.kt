/*
 * invoke casts its argument to Number, so a non-numeric argument throws ClassCastException before
 * any lookup.
 */
package app.renlevo.desktop.scenes

/** List item selector */
class ListItemSelector(
    private val function: (Any?) -> Any?,
    private val list: kotlin.collections.List<Any?>
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? = function(list[index])
    override fun invoke(p1: Any?): Any? = mapAt((p1 as Number).toInt())
}
