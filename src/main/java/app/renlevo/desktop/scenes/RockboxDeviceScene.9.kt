package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Eject
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.RockboxSendState

// Private composables of the Rockbox device scene: a device info row and the auto-sync card.
// They use these members declared elsewhere:
//   Modifier.onPress(onClick: () -> Unit)
//   AppTheme.colors: ThemeColors
//   ThemeColors.textColor, labelColor, surfaceColor, iconColor
//   Typography.bodySmall, titleSmall
//   Spacing.horizontalPadding, spacing
//   Shapes.AppShapes.small, medium
//   StatusColors.neutral(): Color
//   RockboxSendState.error, queued, isActive, title, status

@Composable
private fun DeviceInfoRow(label: String, value: String) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.labelColor,
            style = Typography.bodySmall,
        )
        // The weighted spacer pushes the value to the right edge, and the value is limited to one
        // line.
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            color = colors.textColor(),
            style = Typography.bodySmall,
            maxLines = 1,
        )
    }
}

@Composable
private fun RockboxAutoSyncCard(
    options: RockboxSendState,
    onEject: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    // Precedence matters: an error picks its own accent even while items are queued, running or
    // finished; any activity beats the neutral status color.
    val accent = when {
        options.error != null -> Color(0xFFFB9C2A)
        options.queued > 0 || options.isActive || options.status.isNotEmpty() -> Color(0xFFFF9500)
        else -> colors.textSecondary
    }
    // The background is the accent at 12% alpha, so the card tint always matches the icon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.medium))
            .background(accent.copy(alpha = 0.12f))
            .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.spacing),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.spacing),
    ) {
        // The icon is decorative, so it has no content description. The check icon also appears
        // when nothing is queued.
        Icon(
            imageVector = if (options.error != null) Icons.Filled.Eject else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
        // Weight 1 gives the text the leftover width, which keeps Eject and dismiss at the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // On error the title is fixed and the next line shows the error text; otherwise both
            // come from the options.
            Text(
                text = if (options.error != null) "Auto-sync" else options.title,
                color = colors.textColor(),
                style = Typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = options.error ?: options.status,
                color = colors.labelColor,
                style = Typography.bodySmall,
            )
        }
        // Eject is offered only when there is no error; the dismiss icon below is always shown.
        if (options.error == null) {
            // The clip comes before the background so the fill follows the rounded corners.
            Text(
                text = "Eject",
                color = colors.textColor(),
                style = Typography.bodySmall,
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.small))
                    .background(colors.surfaceColor())
                    .onPress(onEject)
                    .padding(horizontal = Spacing.spacing, vertical = 5.dp),
            )
        }
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Dismiss",
            modifier = Modifier
                .size(16.dp)
                .onPress(onDismiss),
            tint = colors.iconColor,
        )
    }
}
