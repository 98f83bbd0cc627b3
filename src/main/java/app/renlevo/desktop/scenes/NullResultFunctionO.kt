/*
 * Function object that returns null for any argument, including null itself.
 */
package app.renlevo.desktop.scenes

object NullResultFunctionO: (Any?) -> Nothing?
{
	override operator fun invoke(p1: Any?): Nothing? = null
}
