package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.renlevo.android.model.ArtworkSize
import app.renlevo.android.model.ArtworkTint
import app.renlevo.android.model.ArtworkTreatment
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

@Composable
private fun homeTilesPage(
    settings: DesktopSettingsSnapshot,
    colors: ThemeColors,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) {
    pageIntro(Icons.Filled.GridView, "Home tiles",
        "How big Home draws its covers. Compact fits more of Home on one screen.")

    // Live preview driven by the same setting this step writes through.
    previewHomeTiles(settings.homeTileDensity)

    wizardCard {
        TileSizeRow(colors, settings, onChange)
    }

    // Only COMPACT gets the smaller-covers text. Any other density shows the full-size text.
    val description = if (settings.homeTileDensity == ArtworkSize.COMPACT) {
        "Smaller covers, so more shelves fit on one screen. The featured " +
            "banner stays large."
    } else {
        "Today's covers, at full size. This is the Home RenleVo ships with."
    }
    Text(
        text = description,
        color = colors.secondaryText(),
        style = Typography.description,
        textAlign = TextAlign.Center,
    )

    pageFooter("You can change this later in Settings, Appearance, or " +
        "from Customise Home on the Home screen.")
}

@Composable
private fun artworkTreatmentPreview(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
    colors: ThemeColors,
) {
    val treatment = settings.artworkTreatment
    // Keyed on settings as well as onChange, so the lambda is rebuilt for each new snapshot. If it
    // were remembered once, it would keep the first snapshot, and a later pick would be written
    // against out-of-date settings.
    val select = remember(settings, onChange) {
        { chosen: ArtworkTreatment ->
            applyArtworkTreatment(settings, onChange, chosen)
        }
    }
    treatmentChooser(treatment, select)
    Text(
        text = "Squared or Filled, for Artist and Album pages.",
        modifier = Modifier.fillMaxWidth(),
        color = colors.secondaryText(),
        style = Typography.caption,
    )
}

// The artist/album page top (Squared or Filled).
@Composable
private fun artworkTreatmentPage(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
    colors: ThemeColors,
) {
    pageIntro(Icons.Filled.Image, "Artists and albums",
        "How the top of an artist or album page looks.")
    wizardCard { artworkTreatmentPreview(settings, onChange, colors) }
    pageFooter("You can change this later in Settings, Appearance and Language.")
}

// Only writes back when the chosen treatment differs from the current one.
private fun applyArtworkTreatment(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
    treatment: ArtworkTreatment,
) {
    if (treatment != settings.artworkTreatment) {
        onChange(withModel(settings, treatment))
    }
}

private fun applyCoverSize(
    onChange: (DesktopSettingsSnapshot) -> Unit,
    settings: DesktopSettingsSnapshot,
    look: ArtworkTint,
) {
    // Stores the tint's storage key in artworkLookRaw, not the ArtworkTint itself. Every other
    // field comes from the snapshot this call was given.
    onChange(settings.copy(artworkLookRaw = look.storageKey))
}

// The strength is passed through ArtworkTint before it is stored.
private fun applyCoverScale(
    onChange: (DesktopSettingsSnapshot) -> Unit,
    settings: DesktopSettingsSnapshot,
    strength: Double,
) {
    onChange(settings.copy(artworkTintStrength = ArtworkTint.normalizeStrength(strength)))
}

@Composable
private fun artworkLookPreview(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) {
    val treatment = settings.artworkTreatment
    // The raw stored value is handed to lookChooser unparsed.
    val look = settings.artworkLookRaw
    val strength = settings.artworkTintStrength
    // Both setters copy the captured snapshot, so they are rebuilt whenever settings or onChange
    // changes.
    val setLook = remember(onChange, settings) {
        { chosen: ArtworkTint -> applyCoverSize(onChange, settings, chosen) }
    }
    val setStrength = remember(onChange, settings) {
        { value: Double -> applyCoverScale(onChange, settings, value) }
    }
    lookChooser(treatment, look, strength, setLook, setStrength)
}

@Composable
private fun largerGridsToggle(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) {
    val title = "Larger artwork in grids"
    val subtitle = "Album, artist and playlist grids show fewer, bigger covers."
    val checked = settings.largerGridArtwork
    // Each toggle copies the captured snapshot with one field changed. Keying on settings keeps
    // that snapshot current, so the copy does not restore older values.
    val change = remember(onChange, settings) {
        { newValue: Boolean ->
            onChange(settings.copy(largerGridArtwork = newValue))
        }
    }
    toggleRow(title, subtitle, checked, change)
}

@Composable
private fun artworkLookPage2(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) {
    pageIntro(Icons.Filled.WaterDrop, "Look & Feel",
        "The colour behind artist and album pages, and how big grids " +
            "draw their covers.")
    wizardCard { artworkLookPreview(settings, onChange) }
    wizardCard { largerGridsToggle(settings, onChange) }
    pageFooter("You can change this later in Settings, Appearance and " +
        "Language.")
}

@Composable
private fun finalePage2(onTip: (DiscoveryCard) -> Unit) {
    headingText("Worth knowing about")
    bodyText("The ones people most often discover months later than they would have liked.")
    // Cards are shown in the order they appear in featureCards.
    for (card in featureCards) {
        discoveryCardView(card, onTip)
    }
}

private fun invokeTip(
    onTip: (DiscoveryCard) -> Unit,
    card: DiscoveryCard,
) {
    // Forwards the card's target rather than the card it was called with.
    onTip(card.target)
}
