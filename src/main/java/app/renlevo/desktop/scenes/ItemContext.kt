package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The short notices the window shows over its content, one at a time: a line of text with an
 * icon. A new notice replaces the one showing.
 */
class ItemContext {
    /** One notice; [id] tells two notices with the same text apart. */
    data class Notice(val message: String, val icon: ImageVector, val showMillis: Long, val id: Long = System.nanoTime())

    private val shown = MutableStateFlow<Notice?>(null)

    /** The notice showing, or null. */
    val notice: StateFlow<Notice?> = shown.asStateFlow()

    /** Shows [message] with [icon] for a few seconds. */
    fun showShort(message: String, icon: ImageVector) {
        shown.value = Notice(message, icon, SHORT_MILLIS)
    }

    /** Takes [notice] away, unless another has replaced it already. */
    fun dismiss(notice: Notice) {
        shown.compareAndSet(notice, null)
    }

    private companion object {
        const val SHORT_MILLIS = 4_000L
    }
}

/** Draws the notice of [context] at the bottom of the window; a press takes it away early. */
@Composable
fun NoticeHost(context: ItemContext, modifier: Modifier = Modifier) {
    val notice by context.notice.collectAsState()
    val current = notice ?: return
    LaunchedEffect(current) {
        delay(current.showMillis)
        context.dismiss(current)
    }
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(Shapes.medium)
    Box(modifier.padding(Spacing.large), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier
                .widthIn(max = 520.dp)
                .shadow(8.dp, shape)
                .background(colors.surfaceElevated, shape)
                .onPress { context.dismiss(current) }
                .padding(horizontal = Spacing.large, vertical = Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(current.icon, null, Modifier.size(18.dp), tint = colors.textSecondary)
            Text(current.message, style = Typography.body, color = colors.textPrimary)
        }
    }
}
