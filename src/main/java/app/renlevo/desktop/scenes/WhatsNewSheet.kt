/*
 * Renders the "what's new" sheet inside SettingsSheet. It shows one row per FeatureCatalog.tips
 * entry, then a "Did you know?" heading, then one clickable card per FeatureCatalog.features
 * entry. A card click goes to openFeature, which either passes the feature's url to onOpenUrl or
 * closes the sheet through onDismiss.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/** "What's new" sheet: the feature tips of this version, then the "Did you know?" feature cards. */
@Composable
fun WhatsNewSheet(version: String?, onOpenUrl: ((String) -> Unit)?, onDismiss: () -> Unit) {
    val c = AppTheme.colors
    // When version is null the subtitle is null too, because of version?.let; otherwise a value v
    // becomes "Version v".
    SettingsSheet(
        "What's new in RenleVo",
        onDismiss,
        subtitle = version?.let { "Version $it" },
        glyph = SheetGlyph.HeaderGlyph,
    ) {
        // The tips sit in their own column so they share the Dimens.large() spacing, while the
        // heading and cards are separate children of the sheet content.
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.large())) {
            for (tip in FeatureCatalog.tips) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The fixed 32dp box keeps every 20dp tip icon in one column, so titles line
                    // up across rows whatever the icon's shape.
                    Box(Modifier.width(32.dp), contentAlignment = Alignment.TopCenter) {
                        Icon(tip.icon, null, Modifier.size(20.dp), tint = c.tint)
                    }
                    // weight(1f) gives the text the width left after the icon box, so long bodies
                    // wrap instead of widening the row.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(tip.title, style = Typography.body, color = c.onSurface)
                        Text(tip.body, style = Typography.caption, color = c.onSurfaceVariant)
                    }
                }
            }
        }
        // The top padding adds extra space between the last tip and this heading.
        Text("Did you know?",
            style = Typography.heading, color = c.onSurface,
            modifier = Modifier.padding(top = Dimens.medium))
        for (f in FeatureCatalog.features) {
            // Each lambda captures its own f, so a card opens only the feature it shows.
            WhatsNewCardRow(f) { openFeature(f, onOpenUrl, onDismiss) }
        }
    }
}

@Composable
private fun WhatsNewCardRow(item: FeatureItem, onClick: () -> Unit) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(AppShapes.card)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(c.surface)
            .onPress(onClick).padding(Dimens.medium),
        horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // The 84dp tile is filled with the primary colour at 15% alpha, with a 30dp icon centred
        // on it.
        Box(
            Modifier.size(84.dp).clip(RoundedCornerShape(AppShapes.icon))
                .background(c.primary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { Icon(item.icon, null, Modifier.size(30.dp), tint = c.tint) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
            Text(item.title, style = Typography.body, color = c.onSurface)
            Text(item.subtitle, style = Typography.caption, color = c.onSurfaceVariant)
            // The "Open" cue is shown on every card, including features with no url, where a click
            // only dismisses.
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(12.dp), tint = c.tint)
                Text("Open", style = Typography.label, color = c.tint)
            }
        }
    }
}

/**
 * A url opens only when both url and onOpenUrl are non-null, and the sheet stays open in that
 * case; any other combination calls onDismiss.
 */
private fun openFeature(item: FeatureItem, onOpenUrl: ((String) -> Unit)?, onDismiss: () -> Unit) {
    // Copying item.url into a local lets the null check smart-cast it to String for the call.
    val url = item.url
    if (url != null && onOpenUrl != null) onOpenUrl(url) else onDismiss()
}
