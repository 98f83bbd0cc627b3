package app.renlevo.desktop.scenes

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Runs [onDispose] on disposal, but only while [flag] is set. */
internal class EffectDisposer(
    private val onDispose: () -> Unit,
    private val flag: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is read at disposal time. If it is false, onDispose never runs.
        if (flag.value) {
            onDispose()
        }
    }
}
