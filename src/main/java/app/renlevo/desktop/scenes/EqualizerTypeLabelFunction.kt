/*
 * Adapts an EqualizerLabels receiver into a function object, so each filter type is labelled
 * through the receiver's typeLabel method.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.EqualizerFilterType

private class EqualizerTypeLabelFunction(
    private val receiver: EqualizerLabels,
) : Function1<EqualizerFilterType, kotlin.String> {
    fun label(type: EqualizerFilterType): String = receiver.typeLabel(type)
    override fun invoke(p1: EqualizerFilterType): String = label(p1)
}
