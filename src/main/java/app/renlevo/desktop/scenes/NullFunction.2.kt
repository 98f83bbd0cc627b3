/*
 * A function object that accepts any value, null included, and always returns null.
 */
package app.renlevo.desktop.scenes

object NullFunction : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
