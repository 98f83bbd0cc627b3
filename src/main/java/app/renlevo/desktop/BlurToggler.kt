package app.renlevo.desktop

import androidx.compose.ui.window.FrameWindowScope
import app.renlevo.desktop.system.WindowsBlur
import app.renlevo.desktop.system.X11Blur

class BlurToggler(
    private val wanted: Boolean,
    private val supported: Boolean,
    private val scope: FrameWindowScope,
) {
    suspend fun runSuspend() {
        // Blur is enabled only when both flags hold; otherwise it is switched off.
        if (wanted && supported) {
            // Both platform helpers are always called together; nothing here picks one by
            // operating system.
            X11Blur.enable(scope.window)
            WindowsBlur.enable(scope.window)
        } else {
            // Disabling runs on every pass, even if blur was never enabled.
            X11Blur.disable(scope.window)
            WindowsBlur.disable(scope.window)
        }
    }
}
