package app.renlevo.desktop.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Asks the window to apply the frosted-glass state again (blur behind, background) after its
 * setting changed outside the window's own controls.
 */
object GlassController {
    private val requests = MutableStateFlow(0)

    /** Changes on every [reapply]; the window re-applies its glass state when it does. */
    val reapplyRequests: StateFlow<Int> = requests.asStateFlow()

    fun reapply() {
        requests.value += 1
    }
}
