package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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

// Composables that draw a statistic tile with an icon and two lines of text,
// and a text action button.
object PlaybackCommand {
    // ── Stat card ───────────────────────────────────────
    @Composable
    private fun Stat(
        vector: ImageVector,
        value: String,
        label: String,
        modifier: Modifier = Modifier,
    ) {
        val colors = AppTheme.colors
        // Order matters: clipping comes before the background so the fill follows the rounded
        // corners, and padding comes after it so the padded area is filled too.
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(AppShapes.cardRadius()))
                .background(colors.background)
                .padding(vertical = Dimens.verticalPadding()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative, with a null description; the value and label texts carry the
            // meaning for screen readers.
            Icon(
                imageVector = vector,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.accent,
            )
            // The value sits above its label, in headline style.
            Text(
                text = value,
                color = colors.valueColor(),
                style = Typography.headline(),
            )
            Text(
                text = label,
                color = colors.labelColor,
                style = Typography.body,
            )
        }
    }

    @Composable
    private fun TextAction(text: String, onClick: () -> Unit) {
        val colors = AppTheme.colors
        // onPress is applied before padding, so the pressable region also covers the horizontal
        // padding, not only the text.
        Box(
            modifier = Modifier
                .onPress(onClick)
                .padding(horizontal = Dimens.horizontalPadding()),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = text,
                color = colors.accent,
                style = Typography.body,
            )
        }
    }
}
