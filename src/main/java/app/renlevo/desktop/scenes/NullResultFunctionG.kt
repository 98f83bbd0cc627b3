/*
 * Stateless function object whose invoke discards its argument and returns null.
 */
package app.renlevo.desktop.scenes

object NullResultFunctionG: (Any?) -> Nothing?
{
	override operator fun invoke(p1: Any?): Nothing? = null
}
