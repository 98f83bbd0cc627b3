/*
 * Shows a modal Get-Info overlay for one track on top of a dimmed backdrop. TrackInfoPanel asks
 * TrackInfoBuilder for a list of metadata sections and renders them under a fixed header, inside a
 * body that scrolls and allows text selection. InfoSection and InfoRow lay out each section as
 * label and value rows, with display text from sectionTitle and fieldLabel. channelWord is handed
 * to the builder to turn channel counts into words. Clicking the backdrop, clicking the close
 * button or pressing Escape all call onDismiss.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackInfoBuilder
import app.renlevo.android.model.MetadataSection
import app.renlevo.android.model.TagField
import app.renlevo.android.model.TagEntry
import app.renlevo.android.model.SectionType
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

/**
 * Desktop Get-Info popover.
 */
@Composable
fun TrackInfoPanel(
    track: Track,
    onDismiss: () -> Unit,
    isDownloaded: Boolean = false,
    playCount: Int? = null,
    contentUri: String? = null,
    measuredBitrateBps: Int? = null,
) {
    val colors = AppTheme.colors
    val focusRequester = remember { FocusRequester() }
    // Focus goes to the backdrop whenever the track id changes, so Escape works without a click
    // first; runCatching stops a failed focus request from propagating.
    LaunchedEffect(track.id) { runCatching { focusRequester.requestFocus() } }

    // Rebuilt only when one of the five inputs changes. A non-null playCount replaces the track's
    // own count in the copy; for example, 12 overrides it, while null keeps track.playCount.
    val sections = remember(track, isDownloaded, playCount, contentUri, measuredBitrateBps) {
        TrackInfoBuilder.buildSections(
            track.copy(playCount = playCount ?: track.playCount), isDownloaded, channelLabel = ::channelWord, measuredBitrate = measuredBitrateBps,
        )
    }

    // The backdrop uses its own interaction source with no indication, so clicking it dismisses
    // without a ripple.
    val scrim = remember { MutableInteractionSource() }

    // The panel is capped to the available space minus the outer margins.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(interactionSource = scrim, indication = null, onClick = { onDismiss() })
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
                    // Returning true consumes Escape here; other keys and key-up events return
                    // false and pass on.
                    onDismiss(); true
                } else false
            },
        contentAlignment = Alignment.Center,
    ) {
        // Width is the smaller of 460dp and the available width minus a large margin on each side,
        // floored at zero. For example, a 1000dp window gives 460dp, and a 300dp window gives
        // 300dp minus twice Spacing.large.
        val maxW = MaxPanelWidth.coerceAtMost((maxWidth - Spacing.large * 2).coerceAtLeast(0.dp))
        // Height is floored at zero and then capped at 720dp; heightIn only sets a maximum, so a
        // short list lets the panel shrink to fit its content.
        val maxH = (maxHeight - Spacing.large * 2).coerceAtLeast(0.dp).coerceAtMost(MaxPanelHeight)
        // Fixed header (x) + independently-scrolling body.
        Column(
            Modifier
                .width(maxW)
                .heightIn(max = maxH)
                .clip(RoundedCornerShape(Shapes.cornerLarge()))
                .background(colors.surface)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
        ) {
            // The empty clickable on the panel column above swallows clicks inside the panel, so
            // they never reach the backdrop and dismiss it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.medium, vertical = Spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Get Info",
                    color = colors.textPrimary,
                    style = Typography.title,
                )
                // The weighted spacer pushes the close button to the right edge.
                Box(Modifier.weight(1f))
                // The 28dp clickable box gives the 16dp icon a larger hit target.
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(Shapes.cornerSmall))
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Close",
                        tint = colors.textSecondary, modifier = Modifier.size(16.dp))
                }
            }

            // The divider is inset by the same horizontal padding as the content, and its height
            // is pinned to exactly 1dp because min and max are equal.
            Box(Modifier.fillMaxWidth().padding(horizontal = Spacing.medium)) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(colors.divider)
                        .heightIn(min = 1.dp, max = 1.dp),
                )
            }

            // Only the body scrolls, so the header and close button stay visible;
            // SelectionContainer lets the user select and copy values.
            SelectionContainer {
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(
                            horizontal = Spacing.medium,
                            vertical = Spacing.small,
                        ),
                    verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                ) {
                    // Sections are drawn in the order the builder returns them.
                    sections.forEach { section -> InfoSection(section) }
                }
            }
        }
    }
}

@Composable
private fun InfoSection(section: MetadataSection) {
    val colors = AppTheme.colors
    // Each section is its title followed by its entries, spaced 2dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Text(
            section.type.sectionTitle(),
            modifier = Modifier.padding(bottom = 2.dp),
            style = Typography.sectionLabel(),
            color = colors.textTertiary,
        )
        section.entries.forEach { entry -> InfoRow(entry) }
    }
}

@Composable
private fun InfoRow(entry: TagEntry) {
    val colors = AppTheme.colors
    // Full-width entries skip the label column and return early, so the row layout below is never
    // built for them.
    if (entry.fullWidth) {
        // No label column: the value spans the full width.
        Text(
            entry.value,
            style = Typography.body,
            color = colors.textPrimary,
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        )
        return
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // The fixed 116dp label column keeps values aligned across all rows; the weighted value
        // takes the remaining width and wraps within it.
        Text(
            entry.field.fieldLabel(),
            style = Typography.body,
            color = colors.textSecondary,
            modifier = Modifier.width(LabelColumnWidth),
        )
        Text(
            entry.value,
            style = Typography.body,
            color = colors.textPrimary,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Because this when is an exhaustive expression, adding a SectionType constant will not compile
 * until it gets a title here.
 */
private fun SectionType.sectionTitle(): String = when (this) {
    SectionType.TRACK -> "Track"
    SectionType.COMMENT -> "Comment"
    SectionType.TAGS -> "Tags"
    SectionType.FILE -> "File"
    SectionType.IDENTIFIERS -> "Identifiers"
    SectionType.REPLAY_GAIN -> "ReplayGain"
    SectionType.ON_THIS_DEVICE -> "On This Device"
}

/**
 * This is public and exhaustive like sectionTitle, so every new TagField constant needs a label
 * here before the code compiles.
 */
fun TagField.fieldLabel(): String = when (this) {
    TagField.TITLE -> "Title"
    TagField.ARTIST -> "Artist"
    TagField.ALBUM_ARTIST -> "Album Artist"
    TagField.COMPOSER -> "Composer"
    TagField.ALBUM -> "Album"
    TagField.TRACK -> "Track"
    TagField.YEAR -> "Year"
    TagField.ORIGINAL_DATE -> "Original Date"
    TagField.GENRE -> "Genre"
    TagField.GENRES -> "Genres"
    TagField.DURATION -> "Duration"
    TagField.BPM -> "BPM"
    TagField.RATING -> "Rating"
    TagField.PLAYS -> "Plays"
    TagField.COMMENT -> "Comment"
    TagField.GROUPING -> "Grouping"
    TagField.MOODS -> "Moods"
    TagField.FORMAT -> "Format"
    TagField.BITRATE -> "Bitrate"
    TagField.DOWNLOAD_QUALITY -> "Download Quality"
    TagField.MEASURED_BITRATE -> "Measured Bitrate"
    TagField.SAMPLE_RATE -> "Sample Rate"
    TagField.BIT_DEPTH -> "Bit Depth"
    TagField.CHANNELS -> "Channels"
    TagField.SIZE -> "Size"
    TagField.PATH -> "Path"
    TagField.MUSICBRAINZ -> "MusicBrainz"
    TagField.ISRC -> "ISRC"
    TagField.TRACK_GAIN -> "Track Gain"
    TagField.ALBUM_GAIN -> "Album Gain"
    TagField.TRACK_PEAK -> "Track Peak"
    TagField.FAVOURITE -> "Favourite"
    TagField.DOWNLOADED -> "Downloaded"
}

/**
 * Only 1 and 2 have words; any other count, such as 0 or 6, yields null.
 */
fun channelWord(channels: Int): String? = when (channels) {
    1 -> "Mono"
    2 -> "Stereo"
    else -> null
}

/**
 * Upper bounds for the panel size; smaller windows shrink the panel below them.
 */
private val MaxPanelWidth = 460.dp
private val MaxPanelHeight = 720.dp
/**
 * Width of the label column in two-column rows.
 */
private val LabelColumnWidth = 116.dp
