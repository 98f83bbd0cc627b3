package app.renlevo.desktop

import androidx.compose.ui.input.key.KeyEvent

/**
 * Holds the global key-event extension point, shared through a plain object
 * so that every side sees the same reference.
 */
internal object KeyHandlers {
    /**
     * Volatile so a handler set on one thread is seen by others.
     */
    @Volatile
    var keyEventHandler: ((KeyEvent) -> Boolean)? = null

    @Volatile
    var defaultAction: (() -> Unit)? = null
}
