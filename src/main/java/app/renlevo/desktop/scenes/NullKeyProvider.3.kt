/*
 * A function object that always returns null, whatever argument it gets.
 */
package app.renlevo.desktop.scenes

internal object NullKeyProvider : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
