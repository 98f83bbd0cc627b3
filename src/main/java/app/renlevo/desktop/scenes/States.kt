package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

// The states a library page shows in place of its content: loading, empty, failed; and the
// stand-in for missing cover art.

/**
 * A spinner while a page or a section loads. With [fillMaxSize] it is centred in all the room it
 * gets (a whole page); otherwise it takes the width and a little height (a row of a list).
 */
@Composable
fun LoadingIndicator(modifier: Modifier = Modifier, fillMaxSize: Boolean = true) {
    Box(
        modifier = modifier
            .then(if (fillMaxSize) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
            .padding(vertical = Spacing.extraLarge),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = AppTheme.colors.accent,
            strokeWidth = 3.dp,
        )
    }
}

/**
 * Nothing to show: [title] and an optional [message] under an optional [icon], centred, with an
 * optional action button (shown only when both [actionLabel] and [onAction] are given).
 */
@Composable
fun EmptyState(
    title: String,
    message: String?,
    icon: ImageVector? = null,
    iconSize: Dp = 40.dp,
    actionLabel: String? = null,
    modifier: Modifier = Modifier,
    onAction: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = Spacing.extraLarge, vertical = Spacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = colors.textTertiary)
        }
        Text(title, style = Typography.emptyTitle, color = colors.textPrimary, textAlign = TextAlign.Center)
        if (!message.isNullOrBlank()) {
            Text(message, style = Typography.body, color = colors.textSecondary, textAlign = TextAlign.Center)
        }
        if (actionLabel != null && onAction != null) {
            Box(Modifier.padding(top = Spacing.small)) {
                Button(actionLabel, ButtonStyle.SECONDARY, onAction)
            }
        }
    }
}

/** A load failed and nothing is shown: the [message] and a Retry button. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    EmptyState(
        title = "Something went wrong",
        message = message,
        icon = Icons.Filled.ErrorOutline,
        actionLabel = "Retry",
        onAction = onRetry,
        modifier = modifier,
    )
}

/**
 * A refresh failed while older content stays on screen: a slim warning strip with the [message]
 * and Retry, shown above the content.
 */
@Composable
fun ErrorBanner(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.medium))
            .background(colors.warning.copy(alpha = 0.14f))
            .padding(horizontal = Spacing.medium, vertical = Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        Icon(Icons.Filled.WarningAmber, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.warning)
        Text(message, style = Typography.body, color = colors.textPrimary, modifier = Modifier.weight(1f))
        Button("Retry", ButtonStyle.SECONDARY, onRetry)
    }
}

/**
 * Stands in for missing cover art: [icon] on the frame the caller draws.
 * The caller's modifier sets size and backdrop; the icon stays 40dp and centered.
 */
@Composable
fun libraryArtworkFallback(icon: ImageVector, modifier: Modifier) {
    val colors = AppTheme.colors
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = colors.textMuted)
    }
}
