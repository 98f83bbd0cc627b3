package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * When clickable is false it overrides highlighted: no accent fill, muted content and no press
 * handler, so presses do nothing.
 */
@Composable
private fun ActionButton(
    icon: ImageVector,
    label: String,
    highlighted: Boolean,
    clickable: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // onAccent pairs with the accent fill, which only a clickable highlighted button gets.
    val contentColor = if (highlighted) colors.onAccent else colors.textPrimary
    // Clip precedes background so the fill is rounded; onPress precedes padding so the padded area
    // also responds.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.buttonRadius))
            .background(if (clickable && highlighted) colors.accent else colors.surfaceVariant)
            .then(if (clickable) Modifier.onPress(onClick = onClick) else Modifier)
            .padding(horizontal = Dimens.buttonPadding, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the label beside it names the action.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (clickable) contentColor else colors.textMuted,
        )
        Text(label, color = if (clickable) contentColor else colors.textMuted, style = Typography.label)
    }
}

@Composable
private fun Chip(text: String) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.chipRadius))
            .background(colors.surfaceVariant)
            .padding(horizontal = Dimens.chipPadding, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = colors.textSecondary, style = Typography.caption)
    }
}

/**
 * The caller's modifier sets size and backdrop; the icon stays 40dp and centered.
 */
@Composable
private fun ArtPlaceholder(icon: ImageVector, modifier: Modifier) {
    val colors = AppTheme.colors
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = colors.textMuted)
    }
}
