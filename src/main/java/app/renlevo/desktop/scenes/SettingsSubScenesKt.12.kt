package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.OfflineLibraryFrequency
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * Emits the status row and the explanation as two siblings in the caller's layout, with no wrapper
 * of its own.
 */
@Composable
private fun HealthStatusRow(item: LibraryScanItem, fraction: Double, colors: ThemeColors, notMeasured: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        Icon(healthIcon(item, fraction), null, Modifier.size(16.dp), tint = healthColor(item, fraction, colors))
        // When notMeasured is true, fraction is not shown at all. Otherwise toInt truncates, so
        // 0.996 reads as "99%" and only a full 1.0 reads as "100%".
        Text(
            if (notMeasured) "Not measured yet" else "${(fraction * 100).toInt()}% present in sample",
            color = colors.textPrimary,
            style = Typography.body,
        )
    }
    Text(healthExplanation(item, fraction), color = colors.textSecondary, style = Typography.note)
}

@Composable
private fun LinkRow(link: GuidanceItem, colors: ThemeColors, onLinkClick: (String) -> Unit) {
    Text(link.heading, color = colors.textSecondary, style = Typography.body)
    link.subtitle?.let { CaptionText(it, Typography.body, colors.textSecondary) }
    // Each (label, url) pair gets its own clickable row. With no pairs, only the heading and any
    // subtitle appear.
    for ((label, url) in link.pairs) {
        // The clip comes before clickableItem so anything it draws stays inside the rounded
        // corners. The padding comes after it, so the padded area is clickable too.
        Row(
            Modifier
                .clip(RoundedCornerShape(Shapes.smallCorner))
                .onPress { onLinkClick(url) }
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(14.dp), tint = colors.accent)
            Text(label, color = colors.accent, style = Typography.body)
        }
    }
}

@Composable
private fun HealthDetailContent(
    item: LibraryScanItem,
    fraction: Double,
    colors: ThemeColors,
    notMeasured: Boolean,
    onLinkClick: (String) -> Unit,
) {
    subCard("Status") { HealthStatusRow(item, fraction, colors, notMeasured) }
    // Adds one card per guidance item after Status. An empty list leaves only the Status card.
    healthGuidance(item).forEach { guidance ->
        subCard(guidance.title) { LinkRow(guidance, colors, onLinkClick) }
    }
}

@Composable
private fun OfflineLibraryContent(
    keepDownloaded: Boolean,
    onKeepDownloadedChange: (Boolean) -> Unit,
    frequency: OfflineLibraryFrequency,
    onFrequencyChange: (OfflineLibraryFrequency) -> Unit,
    colors: ThemeColors,
) {
    toggleRow("Keep my library downloaded", keepDownloaded, onKeepDownloadedChange)
    // The options appear in the enum's declaration order. While keepDownloaded is false, the
    // picker stays visible but disabled, and the current frequency is not reset.
    subPickerRow(
        title = "Check for new music",
        options = OfflineLibraryFrequency.entries.toList(),
        selected = frequency,
        label = ::syncFrequencyLabel,
        enabled = keepDownloaded,
        onSelect = onFrequencyChange,
    )
    Text(
        "New albums on your server are downloaded on their own. Nothing is ever deleted by this: a track you downloaded yourself stays until you remove it.",
        color = colors.textSecondary,
        style = Typography.note,
    )
}
