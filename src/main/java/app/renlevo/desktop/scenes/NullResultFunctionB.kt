/*
 * Stateless function object that ignores its argument and always returns null.
 */
package app.renlevo.desktop.scenes

object NullResultFunctionB: (Any?) -> Nothing?
{
	override operator fun invoke(p1: Any?): Nothing? = null
}
