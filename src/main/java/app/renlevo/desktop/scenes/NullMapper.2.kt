/*
 * A mapper that ignores its argument and always returns null.
 */
package app.renlevo.desktop.scenes

internal object NullMapper : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
