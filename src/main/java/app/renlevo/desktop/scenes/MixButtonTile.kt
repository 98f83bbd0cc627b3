/*
 * Draws a fixed-width, rounded, bordered tile for a mix button, with a tinted icon badge on the
 * left and a one-line label plus an optional one-line subtitle on the right. MixButtonTile lays
 * out the row and asks tintColor for the badge color and iconFor for the glyph. tintColor relies
 * on parseHexColor and falls back to the icon type's own hex, then to the theme accent. A press
 * anywhere on the tile calls onClick.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Brightness4
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.IconType
import app.renlevo.android.model.MixButtonModel
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * Width defaults to 240 dp, and label or subtitle text that does not fit is cut to one line with
 * an ellipsis rather than widening the tile.
 */
@Composable
fun MixButtonTile(
    model: MixButtonModel,
    label: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    width: Dp = 240.dp,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    val tint = tintColor(model)
    val shape = RoundedCornerShape(Shapes.medium)
    // Modifier order matters: clip comes before background and the press handler so both follow
    // the rounded shape, and padding comes last so the 12 dp inset sits inside the border and the
    // press area.
    Row(
        modifier = modifier
            .width(width)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .onPress(onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge uses the same tint as the icon at 18% alpha, so a custom tint changes both
        // together.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(Shapes.small))
                .background(tint.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative and has no content description; the label is the tile's
            // readable text.
            Icon(
                imageVector = iconFor(model.icon),
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(18.dp),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                label,
                style = Typography.bodyMedium,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When the subtitle is empty the column holds only the label, which the row then
            // centers vertically.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    style = Typography.bodySmall,
                    color = colors.accent,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The color resolves in three steps: model.tintHex, or the icon's fallbackHex when tintHex is
 * empty; if that fails to parse, fallbackHex again; if that also fails, the theme accent. Example:
 * tintHex "ZZZZZZ" fails, so an icon fallback of "3A7BD5" is used.
 */
@Composable
private fun tintColor(model: MixButtonModel): Color {
    val source = model.tintHex.ifEmpty { model.icon.fallbackHex }
    return parseHexColor(source)
        ?: parseHexColor(model.icon.fallbackHex)
        ?: AppTheme.colors.accent
}

/**
 * Only exactly six hex digits with no leading '#' are accepted, so "#3A7BD5" has length 7 and
 * returns null. "3A7BD5" parses to 0x3A7BD5, and OR-ing in 0xFF000000 gives the fully opaque
 * 0xFF3A7BD5.
 */
private fun parseHexColor(s: String): Color? {
    if (s.length != 6) return null
    val rgb = s.toLongOrNull(16) ?: return null
    return Color(0xFF000000 or rgb)
}

/** Maps each mix icon type to a Material icon. */
private fun iconFor(icon: IconType): ImageVector = when (icon) {
    // This when has no else branch, so a new IconType entry will not compile until it is mapped
    // here.
    IconType.SUNRISE -> Icons.Filled.WbTwilight
    IconType.SUN -> Icons.Filled.WbSunny
    IconType.SUNSET -> Icons.Filled.Brightness4
    IconType.MOON -> Icons.Filled.Nightlight
    IconType.SPARKLES -> Icons.Filled.AutoAwesome
    IconType.COMPASS -> Icons.Filled.Explore
    IconType.HEART -> Icons.Filled.Favorite
    IconType.STAR -> Icons.Filled.Star
    IconType.REPEAT -> Icons.Filled.Repeat
    IconType.RADIO -> Icons.Filled.Radio
    IconType.SHUFFLE -> Icons.Filled.Shuffle
    IconType.CLOCK -> Icons.Filled.Schedule
    IconType.GIFT -> Icons.Filled.CardGiftcard
    IconType.WAVEFORM -> Icons.Filled.GraphicEq
}
