package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.Typography

// ── shared ──────────────────────────────────────────────────────────────────

/** One settings section: an uppercase [label] over a bordered sub-card. */
@Composable
fun SubCard(label: String, content: @Composable () -> Unit) {
    val c = AppTheme.colors
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceM),
    ) {
        // Kotlin's uppercase() ignores the default locale, so the label reads the same on every
        // system.
        Text(label.uppercase(), color = c.textSecondary, style = Typography.label)
        // Clip comes before the background so the fill follows the rounded corners, and the border
        // reuses that shape. Padding is applied last, so content sits inside the border.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppShapes.medium))
                    .background(c.surface)
                    .border(1.dp, c.border, RoundedCornerShape(AppShapes.medium))
                    .padding(Dimens.spaceL),
            verticalArrangement = Arrangement.spacedBy(Dimens.spaceM),
        ) {
            content()
        }
    }
}

@Composable
fun SubDivider() {
    // A full-width 1dp line in the same colour as the sub-card border.
    Box(Modifier.fillMaxWidth().height(1.dp).background(AppTheme.colors.border))
}

/** A flat press button; it ignores presses when [enabled] is false. */
@Composable
fun SubPlainButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = AppTheme.colors
    Box(
        modifier =
            Modifier
                .clip(RoundedCornerShape(AppShapes.small))
                .background(c.surfaceVariant)
                .border(1.dp, c.border, RoundedCornerShape(AppShapes.small))
                .then(if (enabled) Modifier.onPress(onClick) else Modifier)
                .padding(horizontal = Dimens.spaceS, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label stays on one line. Text too long to fit is cut off instead of wrapping.
        Text(
            text,
            color = if (enabled) c.textPrimary else c.textTertiary,
            softWrap = false,
            maxLines = 1,
            style = Typography.body,
        )
    }
}
