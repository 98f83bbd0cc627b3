/*
 * Key selector that ignores its item and always returns null.
 */
package app.renlevo.desktop.scenes

object KeySelector : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
