package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.ThemeMode
import app.renlevo.desktop.onPress

private val steps: List<DiscoveryItem>

@Composable
private fun ArtworkTreatmentPage(
    settings: PlaybackSettings,
    onChange: (PlaybackSettings) -> Unit,
) {
    val colors = AppTheme.colors
    wizardPage {
        artworkTreatmentPage(settings, onChange, colors)
    }
}

/**
 * Wizard page for the artwork look settings.
 */
@Composable
private fun ArtworkLookPage(
    settings: PlaybackSettings,
    onChange: (PlaybackSettings) -> Unit,
) = wizardPage {
    artworkLookPageContent(settings, onChange)
}

/**
 * The when is an expression, so it must cover every ThemeMode; adding a mode fails to compile
 * until it gets a label here.
 */
private fun themeLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.SYSTEM -> "System"
    ThemeMode.LIGHT -> "Light"
    ThemeMode.DARK -> "Dark"
}

/**
 * Closing page of the setup wizard.
 */
@Composable
private fun FinalePage(onFinish: (FeatureTarget) -> Unit) = wizardPage {
    finalePageContent(onFinish)
}

/**
 * Clickable card with an icon, a title and a description.
 */
@Composable
private fun DiscoveryCardView(card: DiscoveryCard, onFinish: (FeatureTarget) -> Unit) {
    val colors = AppTheme.colors
    // One shape drives both clip and border, so the background and the 1.dp outline share the same
    // rounded corners.
    val shape = RoundedCornerShape(Shapes.cardRadius())
    // The press handler is remembered with card and onFinish as keys, so a new handler is built
    // only when either changes and a press never calls an outdated onFinish.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.outline, shape)
            .onPress(remember(card, onFinish) { { invokeTip(onFinish, card) } })
            .padding(Spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative, so it has no content description; the title text names the card.
        Icon(
            imageVector = card.icon(),
            contentDescription = null,
            tint = colors.accent,
            modifier = Modifier.size(26.dp),
        )
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = card.title(),
                color = colors.textPrimary,
                style = Typography.title,
            )
            Text(
                text = card.description(),
                color = colors.textSecondary,
                style = Typography.body,
            )
        }
    }
}
