package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Maintains the selected minute value based on the active state of the sleep timer.
 */
class SleepTimerEffect(
    private val minutes: Int,
    private val isActive: State<Boolean>,
    private val minutesState: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        if (isActive.value) {
            minutesState.value = minutes
        } else {
            val current = minutesState.value
            // When inactive, clear the value only if it holds this timer's minutes, so another
            // duration's selection survives.
            minutesState.value = if (current == minutes) null else current
        }
    }
}
