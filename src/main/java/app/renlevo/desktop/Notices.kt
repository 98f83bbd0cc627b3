/*
 * Holds at most one current notice in an app-wide state flow and draws it in a small borderless
 * window at the bottom right. show replaces the current notice. dismiss clears it only while that
 * same popup is still current, so the timer or button of an older popup cannot close a newer one.
 * NoticeWindow runs one timer per popup and dismisses it on timeout, on close or on OK. Watching
 * current() and composing the window is left to the caller.
 */
package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import app.renlevo.android.model.AccentColor
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Notices shown in a small window of their own, over whatever the user is doing. */
object Notices {
    /** One notice; it closes by itself after [showMillis]. */
    data class Popup(val title: String, val message: String, val showMillis: Long = 6_000L) {
        /**
         * The state lives in the companion, so every caller shares one current popup.
         */
        companion object {
            private val shown = MutableStateFlow<Popup?>(null)

            fun current(): StateFlow<Popup?> = shown.asStateFlow()

            /**
             * There is no queue: showing a popup drops any popup already current.
             */
            fun show(popup: Popup) {
                shown.value = popup
            }

            /**
             * The comparison uses data-class equality, so a popup with the same title, message and
             * showMillis counts as the current one.
             */
            fun dismiss(popup: Popup) {
                shown.compareAndSet(popup, null)
            }
        }
    }
}

/** The notice window, in the bottom-right corner of the screen. */
@Composable
fun NoticeWindow(popup: Notices.Popup, dark: Boolean, accent: AccentColor?) {
    val size = DpSize(340.dp, 110.dp)
    // If reading the screen bounds throws, screen is null and the window falls back to the
    // platform's default position.
    val screen = runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }.getOrNull()
    // This puts the window 16 dp inside the bottom-right corner. For example, bounds of x 0, y 0,
    // width 1920 and height 1040 give 1920 − 340 − 16 = 1564 and 1040 − 110 − 16 = 914.
    val position = screen?.let { WindowPosition((it.x + it.width).dp - size.width - 16.dp, (it.y + it.height).dp - size.height - 16.dp) }
        ?: WindowPosition.PlatformDefault
    // The effect is keyed on the popup, so a new popup restarts the countdown (6 000 ms by
    // default), and leaving composition cancels it.
    LaunchedEffect(popup) {
        delay(popup.showMillis)
        Notices.Popup.dismiss(popup)
    }
    // focusable = false keeps keyboard focus in the window the user is working in.
    Window(
        onCloseRequest = { Notices.Popup.dismiss(popup) },
        state = rememberWindowState(size = size, position = position),
        title = popup.title,
        undecorated = true,
        alwaysOnTop = true,
        focusable = false,
        resizable = false,
    ) {
        RenleVoTheme(dark, accent) {
            val colors = AppTheme.colors
            Column(
                Modifier.fillMaxSize()
                    .background(colors.surfaceElevated, RoundedCornerShape(Shapes.medium))
                    .padding(Spacing.medium),
            ) {
                Text(popup.title, style = Typography.label, color = colors.textPrimary)
                Text(popup.message, style = Typography.body, color = colors.textSecondary, modifier = Modifier.padding(top = 4.dp))
                // The weighted spacer pushes the OK row to the bottom of the fixed 110 dp height.
                Spacer(Modifier.weight(1f))
                Row(Modifier.align(Alignment.End)) {
                    Spacer(Modifier.width(Spacing.small))
                    TextButton(onClick = { Notices.Popup.dismiss(popup) }) { Text("OK", color = colors.highlight) }
                }
            }
        }
    }
}
