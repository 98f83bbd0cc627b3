/*
 * Adapts Formatters.sleepTimerLabel into an Int-to-String function object; for example, 90 gives
 * "1 h 30 min".
 */
package app.renlevo.desktop.scenes

private class SleepTimerLabelFunction(
    private val receiver: Formatters,
) : Function1<Int, kotlin.String> {
    fun label(i: Int): String = receiver.sleepTimerLabel(i)
    override fun invoke(p1: Int): String = label(p1)
}
