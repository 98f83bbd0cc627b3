/*
 * Function that ignores its argument and always returns null.
 */
package app.renlevo.desktop.scenes

object NullFunctionAlt : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
