/*
 * Wraps an EnglishLabels instance as a one-argument function that turns a Double into its English
 * label.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.EnglishLabels

private class EnglishLabelFunction(
    private val receiver: EnglishLabels,
) : Function1<Double, kotlin.String> {
    fun label(value: Double): String = receiver.englishLabel(value)
    override fun invoke(p1: Double): String = label(p1)
}
