package app.renlevo.desktop

import androidx.compose.ui.input.key.KeyEvent

/** Forwards key events to the registered key handler; without one, the event is not consumed. */
internal class KeyEventFilter : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = KeyHandlers.keyEventHandler?.invoke(keyEvent) ?: false
    companion object {
        /**
         * One shared instance; the handler is looked up on every event, never captured.
         */
        val instance = KeyEventFilter()
    }
}
