/*
 * A function object that ignores its argument and always returns null.
 */
package app.renlevo.desktop.scenes

object NullResultFunction : Function1<kotlin.Any?, kotlin.Nothing?> {
    fun evaluate(r: kotlin.Any?): Nothing? = null
    override fun invoke(p1: Any?): Nothing? = evaluate(p1)
}
