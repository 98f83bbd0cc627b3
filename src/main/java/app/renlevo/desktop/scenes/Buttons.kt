package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * A text button in one of the [ButtonStyle]s: PRIMARY is filled with the accent, SECONDARY is a
 * quiet fill, DESTRUCTIVE is filled with the error colour. While not [enabled] it is dimmed and
 * ignores presses.
 */
@Composable
fun Button(
    text: String,
    style: ButtonStyle = ButtonStyle.SECONDARY,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val (container, content) = when (style) {
        ButtonStyle.PRIMARY -> colors.primary to colors.onPrimary
        ButtonStyle.SECONDARY -> colors.surfaceVariant to colors.textPrimary
        ButtonStyle.DESTRUCTIVE -> colors.error to Color.White
    }
    Row(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(AppShapes.buttonRadius))
            .background(container)
            .then(if (enabled) Modifier.onPress(onClick) else Modifier)
            .padding(horizontal = Dimens.buttonPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = content, style = Typography.button(), maxLines = 1)
    }
}

/** "‹ Back" at the top of a page that was opened from another one. */
@Composable
fun BackButton(onClick: () -> Unit, label: String = "Back") {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.buttonRadius))
            .onPress(onClick)
            .padding(end = Spacing.small, top = Spacing.xs, bottom = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xxs),
    ) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, Modifier.size(18.dp), tint = colors.textSecondary)
        Text(label, style = Typography.label, color = colors.textSecondary)
    }
}

/**
 * An icon and a label in a rounded pill: the Play / Shuffle buttons of a page header. A [primary]
 * button is filled with the accent.
 *
 * When enabled is false it overrides primary: no accent fill, muted content and no press
 * handler, so presses do nothing.
 */
@Composable
fun ActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    primary: Boolean = false,
    enabled: Boolean = true,
) {
    val colors = AppTheme.colors
    // onAccent pairs with the accent fill, which only an enabled primary button gets.
    val contentColor = if (primary) colors.onAccent else colors.textPrimary
    // Clip precedes background so the fill is rounded; onPress precedes padding so the padded area
    // also responds.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.buttonRadius))
            .background(if (enabled && primary) colors.accent else colors.surfaceVariant)
            .then(if (enabled) Modifier.onPress(onClick = onClick) else Modifier)
            .padding(horizontal = Dimens.buttonPadding, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the label beside it names the action.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (enabled) contentColor else colors.textMuted,
        )
        Text(label, color = if (enabled) contentColor else colors.textMuted, style = Typography.label)
    }
}

/**
 * A button in someone else's colours (a payment or donation service): [tint] fills it and
 * [foreground] draws its icon and title.
 */
@Composable
fun SupportButton(
    title: String,
    icon: ImageVector,
    tint: Color,
    foreground: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(AppShapes.buttonRadius))
            .background(tint)
            .onPress(onClick)
            .padding(horizontal = Dimens.buttonPadding, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = foreground)
        Text(title, color = foreground, style = Typography.button(), maxLines = 1)
    }
}
