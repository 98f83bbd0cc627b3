package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

/**
 * Brings the window to front and gives it focus once it is on screen. Does nothing while the
 * counter is 0 or no window has been set.
 */
private class FocusWindowWhenShown(
    private val windowRef: AtomicReference<Window?>,
    private val counter: MutableState<Int>,
) {
    suspend operator fun invoke() {
        if (counter.value == 0) return

        val win = windowRef.get() ?: return

        // Bounded, so a window that never appears cannot leave this effect polling forever.
        var waited = 0
        // At most 50 waits of 20 ms, about one second; focus is then tried even if the window is
        // still not showing.
        while (!win.isShowing && waited < 50) {
            delay(20)
            waited++
        }

        // Any failure from toFront or requestFocus is swallowed.
        runCatching {
            win.toFront()
            win.requestFocus()
        }
    }
}
