/*
 * Holds one process-wide Boolean, starting false, that setFlag writes and collectors of flow
 * observe.
 */
package app.renlevo.desktop.scenes

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A process-wide observable boolean flag. */
object BooleanFlow {
    private val _flow = MutableStateFlow(false)
    val flow: StateFlow<Boolean> = _flow
    fun setFlag(value: Boolean) { _flow.value = value }
}
