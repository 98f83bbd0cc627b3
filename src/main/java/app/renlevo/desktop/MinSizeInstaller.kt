package app.renlevo.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension
import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

class MinSizeInstaller(
    private val windowRef: AtomicReference<Window?>,
    private val scope: FrameWindowScope,
) {
    suspend fun runSuspend() {
        // Remember the window, use the default window size as its minimum and install the accept splice.
        windowRef.set(scope.window)
        // toInt truncates fractional dp, so a default width of 800.7 dp gives a minimum of 800.
        scope.window.minimumSize = Dimension(
            defaultWindowSize().width.value.toInt(),
            defaultWindowSize().height.value.toInt(),
        )
        val installed = ButtonStyle.installSplice(scope.window)
        LoggerHolder.log("accept-splice installed=$installed")
    }
}
