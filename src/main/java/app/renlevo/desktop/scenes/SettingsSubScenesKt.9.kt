package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.MetadataCorrection
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/** Human-readable summary of what a correction overrides. */
private fun describeCorrection(c: MetadataCorrection): String {
    val parts = buildList {
        c.title?.let { add("Title: $it") }
        c.artist?.let { add("Artist: $it") }
        c.album?.let { add("Album: $it") }
        c.genre?.let { add("Genre: $it") }
        c.year?.let { add("Year: $it") }
    }
    // Only non-null fields are listed, joined with " · ". For example, title "Intro" and year 1999
    // give "Title: Intro · Year: 1999". When every field is null the result is "No fields set",
    // never an empty string.
    return if (parts.isEmpty()) "No fields set" else parts.joinToString(" · ")
}

@Composable
private fun correctionsList(
    list: List<MetadataCorrection>,
    colors: ThemeColors,
    onOpen: ((MetadataCorrection) -> Unit)?,
    remove: (MetadataCorrection) -> Unit,
) {
    // An empty list shows a placeholder and returns early, so no rows or dividers are drawn.
    if (list.isEmpty()) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = Spacing.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.s),
        ) {
            Icon(Icons.Filled.TextFields, null, Modifier.size(28.dp), tint = colors.textDim)
            Text("No corrections", color = colors.textSecondary, style = Typography.subheadline)
            Text(
                "Fix a wrong title, artist, album, genre, or year for a song. The change shows in " +
                    "your library and in your desktop's media controls, on this device only.",
                color = colors.textTertiary,
                style = Typography.caption,
            )
        }
        return
    }

    // Dividers go only between rows, never above the first one.
    list.forEachIndexed { i, correction ->
        if (i > 0) subDivider()
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .then(if (onOpen == null) Modifier else Modifier.onPress { onOpen(correction) }),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    correction.displayName ?: correction.title ?: correction.id,
                    color = colors.textSecondary,
                    style = Typography.caption,
                    maxLines = 1,
                )
                Text(describeCorrection(correction), color = colors.textTertiary, style = Typography.footnote)
            }
            // Remove sits outside the weighted column, so pressing it never triggers onOpen.
            destructiveTextButton("Remove") { remove(correction) }
        }
    }
}

@Composable
private fun lyricsSelectionsList(
    list: List<LyricsTrackSelection>,
    colors: ThemeColors,
    encoder: kotlinx.serialization.json.Json,
    onOpen: ((LyricsTrackSelection) -> Unit)?,
    remove: (LyricsTrackSelection) -> Unit,
) {
    if (list.isEmpty()) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.l, vertical = Spacing.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.s),
        ) {
            Icon(Icons.Filled.RecordVoiceOver, null, Modifier.size(28.dp), tint = colors.textDim)
            Text("No lyrics picks", color = colors.textSecondary, style = Typography.subheadline)
            Text(
                "Choose which synced lyrics (or provider) fills in missing lines for a song. Manage them from the Now Playing lyrics sheet.",
                color = colors.textTertiary,
                style = Typography.caption,
            )
        }
        return
    }

    list.forEachIndexed { i, sel ->
        if (i > 0) subDivider()
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .then(if (onOpen == null) Modifier else Modifier.onPress { onOpen(sel) }),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(sel.rule.label(), color = colors.textPrimary, style = Typography.subheadline)
                Text(
                    encoder.encodeToString(LyricsTrackSelection.serializer(), sel),
                    color = colors.textDim,
                    style = Typography.badge,
                    maxLines = 2,
                )
            }
            destructiveTextButton("Remove") { remove(sel) }
        }
    }
}

/**
 * This when has no else branch and must stay exhaustive, so every new rule kind needs a label
 * here.
 */
private fun LyricsSelectionRule.label(): String = when (this) {
    LyricsSelectionRule.AlwaysUseProvider -> "Always use provider lyrics"
    LyricsSelectionRule.AlwaysUseOffline -> "Always use offline (embedded/sidecar)"
    is LyricsSelectionRule.PreferBackendSource -> "Prefer backend source: $source"
    is LyricsSelectionRule.PreferSubsonicStream -> "Prefer Subsonic stream #$streamId"
}
