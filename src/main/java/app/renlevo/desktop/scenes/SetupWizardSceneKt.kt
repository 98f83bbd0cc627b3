package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.ArtworkSize
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

@Composable
private fun AppearancePageContent(
    settings: PlaybackSettings,
    onChange: (PlaybackSettings) -> Unit,
    colors: ThemeColors,
) {
    pageIntro(Icons.Filled.Palette, "Make it yours", "The look, and the colour the whole app is built around.")
    wizardCard { appearancePage(settings, onChange, colors) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.sm), horizontalAlignment = Alignment.Start) {
        Text("Album art when the song changes", style = Typography.bodyMd, color = colors.textPrimary)
        // Each toggle callback is keyed on settings so copy() starts from the latest values; a
        // stale capture would write old values back into every other field.
        SettingsJetRow(
            icon = DestinationResolver.swipeIcon(), title = "Animate artwork when you swipe",
            subtitle = artworkAnimationSubtitle(ArtworkAnimation.SWIPE, settings.animateArtworkOnSwipe),
            enabled = settings.animateArtworkOnSwipe,
            onToggle = remember(onChange, settings) { { value -> onChange(settings.copy(animateArtworkOnSwipe = value)) } },
        )
        SettingsJetRow(
            icon = DestinationResolver.changeIcon(), title = "Animate artwork when the song changes",
            subtitle = artworkAnimationSubtitle(ArtworkAnimation.CHANGE, settings.animateArtworkOnChange),
            enabled = settings.animateArtworkOnChange,
            onToggle = remember(onChange, settings) { { value -> onChange(settings.copy(animateArtworkOnChange = value)) } },
        )
    }
    wizardCard { AccentColorPicker(settings, onChange) }
}

/** Accent colour editor; falls back to the default accent when none is set. */
@Composable
private fun AccentColorPicker(settings: PlaybackSettings, onChange: (PlaybackSettings) -> Unit) {
    // A null accent shows this fallback in the picker, but accentHex stays null in settings until
    // the user picks a colour.
    val current = settings.accentHex ?: "FB9C2A"
    // This is keyed on settings for the same reason as the artwork toggles.
    SettingsColorRow(
        currentHex = current,
        onHexChange = remember(onChange, settings) { { hex -> onChange(settings.copy(accentHex = hex)) } },
    )
}

@Composable
private fun TileSizeRow(
    colors: ThemeColors,
    settings: PlaybackSettings,
    onChange: (PlaybackSettings) -> Unit,
) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    Text("Tile Size", style = Typography.bodyMd, color = colors.textPrimary)
    // The weighted spacer takes the free width and pushes the picker to the right edge.
    Spacer(Modifier.weight(1f))
    // The label lambda captures nothing, so it is built once. onPick is rebuilt with settings so
    // each pick merges into the current values.
    JetPickerWidget(
        items = ArtworkSize.entries,
        current = settings.homeTileDensity,
        label = remember { { size: ArtworkSize -> LayoutLabels.labelFor(size) } },
        onPick = remember(onChange, settings) { { size -> onChange(settings.copy(homeTileDensity = size)) } },
    )
}
