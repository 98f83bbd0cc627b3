package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

// ── Sub-composable components ─────────────────────────────────────────────

@Composable
private fun StatChip(value: Int, label: String) {
    val colors = AppTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap),
    ) {
        // The value is printed through a plain string template, with no grouping or locale
        // formatting, so 1200 shows as "1200" and negatives keep their minus sign.
        Text(
            text = "$value",
            style = Typography.numberStyle().copy(fontWeight = FontWeight.SemiBold),
            color = colors.textPrimary,
        )
        Text(
            text = label,
            style = Typography.labelStyle(),
            color = colors.textSecondary,
        )
    }
}

// ── Centered content helper ───────────────────────────────────────────────

@Composable
private fun Centered(content: @Composable () -> Unit) {
    // Padding is applied after fillMaxSize, so content centers within the parent's full area minus
    // the outer spacing.
    Box(
        modifier = Modifier.fillMaxSize().padding(Spacing.outer()),
        contentAlignment = Alignment.Center,
    ) { content() }
}

// ── Back link ─────────────────────────────────────────────────────────────

@Composable
private fun RockboxBackLink(onClick: () -> Unit) {
    val ls = Typography.linkStyle()
    val colors = AppTheme.colors
    // Modifier order matters here: clip and onPress come before padding, so the rounded clip and
    // the pressable area both cover the padded box, not just the glyphs.
    Text(
        text = "‹ Settings",
        style = ls,
        color = colors.textPrimary,
        modifier = Modifier
            .then(Modifier.clip(RoundedCornerShape(AppShapes.card)))
            .onPress(onClick)
            .padding(horizontal = Spacing.inner(), vertical = 4.dp),
    )
}
