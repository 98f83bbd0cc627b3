package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.desktop.data.LyricsSelectionRule
import app.renlevo.desktop.data.LyricsTrackSelection
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.api.Formatter
import app.renlevo.desktop.data.DownloadProgress
import app.renlevo.android.api.LibraryStatistics
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.android.model.MetadataCorrection
import app.renlevo.android.model.OfflineLibraryFrequency
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.ServerInfo
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.artwork.BitmapLoader
import app.renlevo.desktop.data.LibraryStats
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- from SettingsSubScenes.kt ----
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

// ---- from SettingsSubScenes.2.kt ----
// Shows nothing when the count is null; the count is grouped with the default locale's separators.
@Composable
fun SubCountRow(label: String, value: Int?, divider: Boolean = false) {
    if (value == null) return
    // The divider sits after the null check, so a hidden count leaves no stray divider behind.
    if (divider) SubDivider()
    // With an English locale, 1234567 shows as "1,234,567".
    SubRow(label, "%,d".format(value))
}

// Label on the left, value on the right, the value cut to one line with an ellipsis.
@Composable
fun SubRow(label: String, value: String) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.primaryText, style = Typography.bodyStyle())
        // The weighted spacer takes all leftover width, pushing the value to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = colors.secondaryText(),
            style = Typography.bodyStyle(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ---- from SettingsSubScenes.3.kt ----
/**
 * A settings sub-scene with a compact header row holding a back link
 * to the settings and an optional trailing action.
 *
 * @param title The title of the sub-scene, displayed below the header row.
 * @param onBack Callback to navigate back to the previous scene.
 * @param trailingAction Optional composable shown at the end of the header row.
 * @param modifier Modifier applied to the scene's root box.
 * @param maxContentWidth Maximum width of the content column; null fills the width.
 * @param content The main content of the sub-scene.
 */
@Composable
fun SubScene(
    title: String,
    onBack: () -> Unit,
    trailingAction: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    maxContentWidth: Dp? = 640.dp,
    content: @Composable () -> Unit,
) {
    val colors = AppTheme.colors
    Box(
        modifier = modifier.fillMaxSize().background(colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The scroll modifier comes before the padding, so the padding scrolls with the content
        // instead of staying fixed at the viewport edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Dimens.standard()),
            verticalArrangement = Arrangement.spacedBy(Dimens.standard()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clipping comes first so the pressable area takes the rounded shape. The padding
                // is applied after onPress, so it sits inside that area and enlarges the tap
                // target around the text.
                val backLink = Modifier.clip(RoundedCornerShape(Shapes.medium)).onPress(
                    onClick = onBack,
                ).padding(horizontal = Dimens.horizontal, vertical = 4.dp)
                Text(
                    text = "‹ Settings",
                    style = Typography.titleStyle(),
                    color = colors.accent,
                    modifier = backLink,
                )
                // The weighted spacer pushes the trailing action to the end of the row. It still
                // takes the free space when no action is given.
                Spacer(Modifier.weight(1f))
                trailingAction?.invoke()
            }
            Text(
                text = title,
                style = Typography.bodyStyle(),
                color = colors.textPrimary,
            )
            // A width cap leaves the column start-aligned rather than centered on wide windows. A
            // null cap stretches it to the full width.
            Column(
                modifier = if (maxContentWidth != null) {
                    Modifier.widthIn(max = maxContentWidth)
                } else {
                    Modifier.fillMaxWidth()
                },
                verticalArrangement = Arrangement.spacedBy(Dimens.standard()),
                content = { content() },
            )
        }
    }
}

// ---- from SettingsSubScenesKt.3.kt ----
// A picker row: a label, the selected value with a drop-down arrow, and a menu of options.
// The menu only opens while the row is enabled.
@Composable
internal fun <T> SubPickerRow(
    label: String,
    options: List<T>,
    selected: T,
    toText: (T) -> String,
    enabled: Boolean = true,
    onSelect: (T) -> Unit,
) {
    val colors = AppTheme.colors
    // Open state is kept per row and starts closed each time the row enters composition.
    var expanded by remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = if (enabled) colors.textPrimary else colors.textSecondary, style = AppTypography.body)
        // The weighted spacer pushes the chip to the right edge.
        Spacer(Modifier.weight(1f))
        // The Box holds both the chip and the menu, so the menu is anchored to the chip rather
        // than to the whole row.
        Box {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.small))
                    .background(colors.surface)
                    .then(if (enabled) Modifier.onPress { expanded = true } else Modifier)
                    .padding(horizontal = Spacing.inset(), vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The selected value is rendered through toText even if it is not in options.
                Text(toText(selected), color = if (enabled) colors.textPrimary else colors.textSecondary, style = AppTypography.body)
                Text("▾", color = colors.textSecondary, style = AppTypography.glyph())
            }
            // Dismissing by clicking outside closes the menu without calling onSelect.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Highlighting uses ==, so T's equals decides which entries get the accent colour,
                // and several equal items are all highlighted. Choosing an item calls onSelect and
                // closes the menu, and an empty list gives an empty menu.
                options.forEach { item ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                toText(item),
                                color = if (item == selected) colors.accent else colors.textPrimary,
                                style = AppTypography.weighted(700),
                            )
                        },
                        onClick = { onSelect(item); expanded = false },
                    )
                }
            }
        }
    }
}

// ---- from SettingsSubScenesKt.4.kt ----
@Composable
internal fun SubStepper(selected: Int, range: IntRange, onSelect: (Int) -> Unit) {
    val q1 = AppTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.rowSpacing()),
        verticalAlignment = Alignment.Top
    ) {
        // The sign is passed on as the step, so "-" moves down one and "+" moves up one within
        // range.
        listOf("-" to -1, "+" to 1).forEach { (s, intValue) ->
            val modifier = Modifier
                .clip(RoundedCornerShape(Shapes.small))
                .background(q1.controlBackground())
            // Keyed on selected and range, so a press always steps from the current value rather
            // than one captured at an earlier composition.
            val function1 = remember(onSelect, selected, intValue, range) {
                { selectClampedIndex(onSelect, selected, intValue, range) }
            }
            val modifier4 = modifier.onPress(function1)
            Text(
                text = s,
                modifier = modifier4.padding(
                    horizontal = Spacing.Dimens.paddingHorizontal(),
                    vertical = 4.dp
                ),
                color = q1.controlText(),
                style = Typography.labelLarge
            )
        }
    }
}

private fun getCount(state: MutableState<Int>): Int {
    return state.value
}

private fun setCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getStats(state: MutableState<Pair<Int, Long>>): Pair<Int, Long> {
    return state.value
}

private fun setStats(state: MutableState<Pair<Int, Long>>, pair: Pair<Int, Long>) {
    state.value = pair
}

private fun getMetadataCounts(state: MutableState<Map<String, Int>>): Map<String, Int> {
    return state.value
}

private fun setMetadataCounts(state: MutableState<Map<String, Int>>, map: Map<String, Int>) {
    state.value = map
}

private fun getFilter(state: MutableState<String?>): String? {
    return state.value
}

private fun setFilter(state: MutableState<String?>, value: String?) {
    state.value = value
}

@Composable
private fun CacheSettingsScene(
    state: MutableState<Pair<Int, Long>>,
    state1: MutableState<String?>,
    q1: ThemeColors,
    state2: MutableState<Map<String, Int>>
) {
    // All three cards share state1, so only one clear choice is pending at a time and a later
    // press replaces an earlier one.
    SubCard("Image cache") {
        ImageCacheContent(state, state1)
    }
    SubCard("Metadata cache") {
        MetadataCacheContent(q1, state2, state1)
    }
    SubCard("Dangerous") {
        DangerZoneContent(q1, state1)
    }
}

/**
 * The filter is cleared before the action runs. If the action throws, the filter stays null and
 * the count is not bumped.
 */
private fun invokeAndRefresh(action: () -> Unit, state: MutableState<String?>, state1: MutableState<Int>) {
    setFilter(state, null)
    action()
    // Bumping the counter changes state, so readers of the count recompose even when the action
    // changed nothing they observe.
    setCount(state1, getCount(state1) + 1)
}

private fun clearFilter(state: MutableState<String?>) {
    setFilter(state, null)
}

private fun invokeAndRefreshCount(action: () -> Unit, state: MutableState<String?>, state1: MutableState<Int>) {
    setFilter(state, null)
    action()
    setCount(state1, getCount(state1) + 1)
}

private fun resetFilter(state: MutableState<String?>) {
    setFilter(state, null)
}

private fun selectImages(state: MutableState<String?>) {
    setFilter(state, "images")
}

@Composable
private fun ImageCacheContent(state: MutableState<Pair<Int, Long>>, state1: MutableState<String?>) {
    // first is the image count and second is the byte total shown as disk usage.
    val stats = getStats(state)
    SubRow("Cached images", stats.first.toString())
    SubRow("Disk usage", Formatters.formatBytes(stats.second))
    // Only records "images" in the shared filter; nothing is deleted here.
    DestructiveTextButton("Clear image cache") { selectImages(state1) }
}

/** Orders the metadata cache rows by their key. */
private class EntryComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int = a.key.compareTo(b.key)
}

private fun selectMetadata(state: MutableState<String?>) {
    setFilter(state, "metadata")
}

@Composable
private fun MetadataCacheContent(
    q1: ThemeColors,
    state: MutableState<Map<String, Int>>,
    state1: MutableState<String?>
) {
    if (getMetadataCounts(state).isEmpty()) {
        Text(
            text = "Empty",
            color = q1.secondaryText(),
            style = Typography.labelLarge
        )
    } else {
        // Entries are sorted so the rows keep a stable order; Map iteration order alone does not
        // promise one.
        val entries = getMetadataCounts(state).entries.sortedWith(EntryComparator())
        for (entry in entries) {
            val key = entry.key
            val intValue = entry.value
            SubRow(cacheLabel(key), intValue.toString())
        }
    }
    // Shown even when the map is empty, so the clear choice stays reachable.
    DestructiveTextButton("Clear metadata cache") { selectMetadata(state1) }
}

private fun selectAll(state: MutableState<String?>) {
    setFilter(state, "all")
}

@Composable
private fun DangerZoneContent(q1: ThemeColors, state: MutableState<String?>) {
    DestructiveTextButton("Clear all caches") { selectAll(state) }
    Text(
        text = "Clearing caches frees space; album art and library data re-download on demand. Your downloaded music is not affected.",
        color = q1.secondaryText(),
        style = Typography.bodyMedium
    )
}

// ---- from SettingsSubScenesKt.13.kt ----
// Helpers for the pick-one menus and the index stepper of the settings scenes.
private fun getFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun enableFlag(state: MutableState<Boolean>) = setFlag2(state, true)
private fun disableFlag(state: MutableState<Boolean>) = setFlag2(state, false)

// The selected option is drawn in the highlight colour, the others in the normal text colour.
@Composable
private fun renderPickerItemText(label: (Any?) -> String, option: Any?, selected: Any?, colors: ThemeColors) {
    Text(
        text = label(option),
        style = Typography.menuItemStyle(),
        color = if (option == selected) colors.highlight else colors.text
    )
}

private fun dismissAndSelect(onSelect: (Any?) -> Unit, option: Any?, expanded: MutableState<Boolean>) {
    // The menu closes before the callback runs, so it stays closed even if onSelect throws.
    setFlag2(expanded, false)
    onSelect(option)
}

@Composable
private fun renderPickerMenuItems(options: List<Any?>, onSelect: (Any?) -> Unit, label: (Any?) -> String, selected: Any?, colors: ThemeColors, expanded: MutableState<Boolean>, scope: ColumnScope) {
    options.forEach { option ->
        DropdownMenuItem(
            text = { renderPickerItemText(label, option, selected, colors) },
            onClick = remember(onSelect, option) { { dismissAndSelect(onSelect, option, expanded) } }
        )
    }
}

private fun selectClampedIndex(onChange: (Int) -> Unit, value: Int, delta: Int, range: IntRange) {
    // Steps by delta and clamps into range, so 4 + 3 in 0..5 gives 5 and 1 - 3 gives 0. An empty
    // range makes coerceIn throw.
    onChange((value + delta).coerceIn(range))
}

// ---- from SettingsSubScenes.9.kt ----
// Settings helpers that draw a destructive text button,
// the offline library scene and the label for each sync frequency.

@Composable
fun DestructiveTextButton(text: String, onClick: () -> Unit) {
    val c = AppTheme.colors
    val t = Typography
    val destructive = c.destructive
    val modifier = Modifier
        .clip(RoundedCornerShape(AppShapes.cornerRadius()))
        .onPress(onClick)

    Text(
        text = text,
        style = t.labelStyle(),
        color = destructive,
        modifier = modifier.padding(horizontal = Dimens.horizontalPadding(), vertical =4.dp),
    )
}

@Composable
internal fun OfflineLibraryScene(
    onBackClick: () -> Unit,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    frequency: OfflineLibraryFrequency,
    onFrequencyChange: (OfflineLibraryFrequency) -> Unit,
    wifiOnly: Boolean,
    onWifiOnlyChange: (Boolean) -> Unit,
    keepAwake: Boolean,
    onKeepAwakeChange: (Boolean) -> Unit,
    leaveFreeGb: Int,
    onLeaveFreeGbChange: (Int) -> Unit,
    freeSpaceBytes: Long?,
    busyText: String?,
    message: String?,
    isBusy: Boolean,
    onSyncNow: (() -> Unit)?,
    onDownloadAll: (() -> Unit)? = null,
    onStopDownload: (() -> Unit)? = null,
    progress: DownloadProgress? = null
) {
    val c = AppTheme.colors
    SubScene(title = "Offline Library", onBack = onBackClick) {
        // Arguments are positional and several share a type (four Booleans, several callbacks), so
        // a swap still compiles. The order here differs from this function's own parameters: c
        // comes after onFrequencyChange, and freeSpaceBytes comes before leaveFreeGb.
        drawOfflineLibraryContent(enabled, onEnabledChange, frequency, onFrequencyChange, c, wifiOnly, onWifiOnlyChange, keepAwake, onKeepAwakeChange, freeSpaceBytes, leaveFreeGb, onLeaveFreeGbChange, isBusy, progress, message, busyText, onSyncNow, onDownloadAll, onStopDownload)
    }
}

/**
 * The when has no else branch, so adding an OfflineLibraryFrequency constant stops compilation
 * until it gets a label here.
 */
fun syncFrequencyLabel(frequency: OfflineLibraryFrequency): String = when (frequency) {
    OfflineLibraryFrequency.MANUAL -> "Only when I ask"
    OfflineLibraryFrequency.ON_OPEN -> "Every time I open the app"
    OfflineLibraryFrequency.DAILY -> "Daily"
    OfflineLibraryFrequency.WEEKLY -> "Weekly"
}

// ---- from SettingsSubScenes.14.kt ----
// The offline library settings: the limits, the manual controls and the body that holds them.

        /**
         * Draws the Wi-Fi, keep-awake and free-space limits; each value comes from the caller and
         * is reported back through its callback.
         */
        @Composable
        private fun drawDownloadOptions(
            onlyOnWifi: Boolean,
            onOnlyOnWifi: (Boolean) -> Unit,
            keepAwakeWhileDownloading: Boolean,
            onKeepAwakeWhileDownloading: (Boolean) -> Unit,
            freeSpaceBytes: Long?,
            colors: ThemeColors,
            leaveFreeGb: Int,
            onLeaveFreeGb: (Int) -> Unit
        ) {
            SettingControls.switchRow(
                label = "Only on Wi-Fi",
                checked = onlyOnWifi,
                onChange = onOnlyOnWifi
            )
            SettingControls.switchRow(
                label = "Keep the computer awake while downloading",
                checked = keepAwakeWhileDownloading,
                onChange = onKeepAwakeWhileDownloading
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Keep ${leaveFreeGb} GB free",
                    style = Typography.bodyStyle(),
                    color = colors.primaryText
                )
                Spacer(modifier = Modifier.weight(1f))
                // The stepper is given the range 1 to 200 GB for the free-space margin.
                SubStepper(leaveFreeGb, 1..200, onLeaveFreeGb)
            }
            // When free space is unknown, the caption leaves out the current figure instead of
            // showing a placeholder.
            val freeNowText = freeSpaceBytes?.let { " Free right now: ${Formatters.formatBytes(it)}." }
                ?: ""
            Text(
                text = "Downloading stops before the disk gets that close to full.$freeNowText" +
                    " A wired connection counts as unmetered, so this computer is not locked out " +
                    "by the Wi-Fi setting.",
                style = Typography.captionStyle(),
                color = colors.secondaryText()
            )
        }

        /**
         * Draws the manual sync and download buttons, the activity indicators and the status
         * captions. A null handler disables its button.
         */
        @Composable
        private fun drawSyncAndDownloadControls(
            isDownloading: Boolean,
            downloadStatus: DownloadProgress?,
            colors: ThemeColors,
            lastSyncText: String?,
            downloadProgressText: String?,
            onSync: (() -> Unit)?,
            onDownloadAll: (() -> Unit)?,
            onStopDownload: (() -> Unit)?
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.spacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both start buttons are disabled while a download runs or when no handler is
                // supplied, so a second run cannot be started from here.
                SubPlainButton("Sync now", enabled = !isDownloading && onSync != null, onClick = { onSync?.invoke() })
                SubPlainButton(
                    "Download everything",
                    enabled = !isDownloading && onDownloadAll != null,
                    onClick = { onDownloadAll?.invoke() }
                )
                if (isDownloading) {
                    // Stop appears only while downloading and only when a stop handler exists.
                    onStopDownload?.let { stop -> SubPlainButton("Stop", onClick = stop) }
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = colors.accent
                    )
                }
            }
            // Progress appears only during a download that has a status; without one, only the
            // spinner in the row above shows activity.
            if (isDownloading) {
                downloadStatus?.let { status ->
                    val total = status.total
                    // When nothing is queued or pending, the bar and count are skipped, which also
                    // keeps the fraction from dividing by zero.
                    if (total > 0) {
                        LinearProgressIndicator(
                            progress = { status.done.toFloat() / total },
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.accent,
                            trackColor = colors.track()
                        )
                        Text(
                            text = "${status.done} of $total tracks downloaded",
                            style = Typography.captionStyle(),
                            color = colors.secondaryText()
                        )
                    }
                }
            }
            // Each status caption is shown only when its text is non-null.
            lastSyncText?.let {
                Text(text = it, style = Typography.captionStyle(), color = colors.secondaryText())
            }
            downloadProgressText?.let {
                Text(text = it, style = Typography.captionStyle(), color = colors.secondaryText())
            }
            Text(
                text = "This downloads everything on your server that is not on this computer yet. " +
                    "A manual run ignores the schedule, but not the limits above. Download everything " +
                    "keeps going until your whole library is here, in batches, and stops on its own " +
                    "if the disk gets low or the connection becomes metered.",
                style = Typography.captionStyle(),
                color = colors.secondaryText()
            )
        }

        /**
         * The body of the offline library section: the schedule, the limits that keep it from
         * filling the disk or draining a metered link, and the manual controls.
         */

        @Composable
        private fun drawOfflineLibraryContent(
            offlineLibraryEnabled: Boolean,
            onOfflineLibraryEnabled: (Boolean) -> Unit,
            offlineLibraryFrequency: OfflineLibraryFrequency,
            onOfflineLibraryFrequency: (OfflineLibraryFrequency) -> Unit,
            colors: ThemeColors,
            onlyOnWifi: Boolean,
            onOnlyOnWifi: (Boolean) -> Unit,
            keepAwakeWhileDownloading: Boolean,
            onKeepAwakeWhileDownloading: (Boolean) -> Unit,
            freeSpaceBytes: Long?,
            leaveFreeGb: Int,
            onLeaveFreeGb: (Int) -> Unit,
            isDownloading: Boolean,
            downloadStatus: DownloadProgress?,
            lastSyncText: String?,
            downloadProgressText: String?,
            onSync: (() -> Unit)?,
            onDownloadAll: (() -> Unit)?,
            onStopDownload: (() -> Unit)?
        ) {
            // The cards follow a fixed order: schedule, then limits, then manual controls.
            SubCard("Automatic") {
                OfflineLibraryContent(
                    keepDownloaded = offlineLibraryEnabled,
                    onKeepDownloadedChange = onOfflineLibraryEnabled,
                    frequency = offlineLibraryFrequency,
                    onFrequencyChange = onOfflineLibraryFrequency,
                    colors = colors
                )
            }
            SubCard("Limits") {
                drawDownloadOptions(
                    onlyOnWifi = onlyOnWifi,
                    onOnlyOnWifi = onOnlyOnWifi,
                    keepAwakeWhileDownloading = keepAwakeWhileDownloading,
                    onKeepAwakeWhileDownloading = onKeepAwakeWhileDownloading,
                    freeSpaceBytes = freeSpaceBytes,
                    colors = colors,
                    leaveFreeGb = leaveFreeGb,
                    onLeaveFreeGb = onLeaveFreeGb
                )
            }
            SubCard("Run it") {
                drawSyncAndDownloadControls(
                    isDownloading = isDownloading,
                    downloadStatus = downloadStatus,
                    colors = colors,
                    lastSyncText = lastSyncText,
                    downloadProgressText = downloadProgressText,
                    onSync = onSync,
                    onDownloadAll = onDownloadAll,
                    onStopDownload = onStopDownload
                )
            }
        }

// ---- from SettingsSubScenesKt.12.kt ----
/** How complete a server health item is: nearly all there, partly, or hardly at all. */
internal enum class ItemStatus { GOOD, PARTIAL, POOR }

/** The status of a health item present in [ratio] (`0..1`) of the sample. */
internal fun healthStatus(ratio: Double): ItemStatus = when {
    ratio >= 0.9 -> ItemStatus.GOOD
    ratio >= 0.4 -> ItemStatus.PARTIAL
    else -> ItemStatus.POOR
}

private fun healthIcon(item: LibraryScanItem, ratio: Double): ImageVector = when (healthStatus(ratio)) {
    ItemStatus.GOOD -> Icons.Filled.CheckCircle
    ItemStatus.PARTIAL -> Icons.Filled.Warning
    ItemStatus.POOR -> item.icon
}

private fun healthColor(item: LibraryScanItem, ratio: Double, colors: ThemeColors): Color = when (healthStatus(ratio)) {
    ItemStatus.GOOD -> colors.success
    ItemStatus.PARTIAL -> colors.warning
    ItemStatus.POOR -> colors.error
}

/** One card of guidance on a health page: a [title], its [detail], a longer note and links (label to URL). */
internal data class GuidanceItem(
    val title: String,
    val detail: String,
    val blackWhite: String? = null,
    val links: List<Pair<String, String>> = emptyList(),
)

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
        Icon(
            if (notMeasured) item.icon else healthIcon(item, fraction),
            null,
            Modifier.size(16.dp),
            tint = if (notMeasured) colors.textSecondary else healthColor(item, fraction, colors),
        )
        // When notMeasured is true, fraction is not shown at all. Otherwise toInt truncates, so
        // 0.996 reads as "99%" and only a full 1.0 reads as "100%".
        Text(
            if (notMeasured) "Not measured yet" else "${(fraction * 100).toInt()}% present in sample",
            color = colors.textPrimary,
            style = Typography.body,
        )
    }
    if (!notMeasured) Text(healthExplanation(item, fraction), color = colors.textSecondary, style = Typography.note)
}

@Composable
private fun LinkRow(link: GuidanceItem, colors: ThemeColors, onLinkClick: (String) -> Unit) {
    Text(link.detail, color = colors.textSecondary, style = Typography.body)
    link.blackWhite?.let { Text(it, style = Typography.body, color = colors.textSecondary) }
    // Each (label, url) pair gets its own clickable row. With no pairs, only the heading and any
    // subtitle appear.
    for ((label, url) in link.links) {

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
    SubCard("Status") { HealthStatusRow(item, fraction, colors, notMeasured) }
    // Adds one card per guidance item after Status. An empty list leaves only the Status card.
    healthGuidance(item).forEach { guidance ->
        SubCard(guidance.title) { LinkRow(guidance, colors, onLinkClick) }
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
    SettingControls.switchRow("Keep my library downloaded", checked = keepDownloaded, onChange = onKeepDownloadedChange)
    // The options appear in the enum's declaration order. While keepDownloaded is false, the
    // picker stays visible but disabled, and the current frequency is not reset.
    SubPickerRow(
        label = "Check for new music",
        options = OfflineLibraryFrequency.entries.toList(),
        selected = frequency,
        toText = ::syncFrequencyLabel,
        enabled = keepDownloaded,
        onSelect = onFrequencyChange,
    )
    Text(
        "New albums on your server are downloaded on their own. Nothing is ever deleted by this: a track you downloaded yourself stays until you remove it.",
        color = colors.textSecondary,
        style = Typography.note,
    )
}

// ---- from SettingsSubScenes.4.kt ----
/**
 * Loads cache sizes and routes each clear button through a confirmation dialog, reloading the
 * sizes after any confirmed clear.
 */
@Composable
fun CacheSettingsScene(
    onBack: () -> Unit,
    getImageCacheCount: () -> Int,
    getImageCacheBytes: () -> Long,
    getCacheFootprints: suspend () -> Map<String, Int>,
    onClearImages: () -> Unit,
    onClearMetadata: () -> Unit,
) {
    val colors = AppTheme.colors
    // Only its changes matter: each confirmed clear bumps it, which restarts the effect below.
    var refreshTrigger by remember { mutableStateOf(0) }
    // Image cache entry count and byte size
    val cacheStatsState = remember { mutableStateOf(0 to 0L) }
    var cacheStats by cacheStatsState
    val footprintsState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var footprints by footprintsState
    // Null hides every dialog; it must hold one of the keys matched in the `when` below, or no
    // dialog shows.
    val confirmState = remember { mutableStateOf<String?>(null) }
    var confirmAction by confirmState

    // Reloads the stats whenever a clear action bumps the trigger
    LaunchedEffect(refreshTrigger) {
        cacheStats =
            withContext(
                Dispatchers.IO,
            ) { getImageCacheCount() to getImageCacheBytes() }
        // Runs on the effect's dispatcher, not IO; this call is suspend, unlike the two reads
        // above.
        footprints = getCacheFootprints()
    }

    SubScene("Cache", onBack) {
        // The states go to the other overload, not a recursive call: its buttons only set the
        // pending clear in confirmState, which opens the matching dialog below.
        CacheSettingsScene(cacheStatsState, confirmState, colors, footprintsState)
    }

    // Confirmation dialogs for destructive actions
    when (confirmAction) {
        "images" -> {
            ConfirmDialog(
                title = "Clear image cache?",
                message = "Cover art will re-download the next time you browse. Your music files are not affected.",
                confirmLabel = "Clear",
                onConfirm = {
                    onClearImages()
                    confirmAction = null
                    refreshTrigger++
                },
                onDismiss = { confirmAction = null },
            )
        }
        "metadata" -> {
            ConfirmDialog(
                title = "Clear metadata cache?",
                message = "Your library is read from the server again the next time you browse.",
                confirmLabel = "Clear",
                onConfirm = {
                    onClearMetadata()
                    confirmAction = null
                    refreshTrigger++
                },
                onDismiss = { confirmAction = null },
            )
        }
        "all" -> {
            // Runs both clear callbacks in order before closing and refreshing.
            ConfirmDialog(
                title = "Clear all caches?",
                message = "Clearing caches frees space; album art and library data re-download on demand. Your downloaded music is not affected.",
                confirmLabel = "Clear all",
                onConfirm = {
                    onClearImages()
                    onClearMetadata()

                    confirmAction = null
                    refreshTrigger++
                },
                onDismiss = { confirmAction = null },
            )
        }
    }
}

// ---- from SettingsSubScenes.5.kt ----
/**
 * The server's addresses: the primary one, the home-network one used while it answers, and the
 * extra HTTP headers. [onSave] gets the three as typed (trimmed addresses); the caller checks them
 * with the server and reports a failure through [addressError].
 */
@Composable
fun ServerAddressScene(
    onBack: () -> Unit,
    primaryUrl: String,
    homeUrl: String,
    headers: String,
    activeUrl: String?,
    onHomeNetwork: Boolean,
    checking: Boolean,
    onCheckAgain: () -> Unit,
    saving: Boolean,
    addressError: String?,
    onSave: (String, String, String) -> Unit,
    onAddressErrorDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    // Each buffer is keyed on the incoming value, so a saved change from the caller replaces
    // local edits.
    val addressState = remember(primaryUrl) { mutableStateOf(primaryUrl) }
    val lanState = remember(homeUrl) { mutableStateOf(homeUrl) }
    val headersState = remember(headers) { mutableStateOf(headers) }
    // Values are compared trimmed, so whitespace-only edits leave Save disabled.
    val hasChanges = addressState.value.trim() != primaryUrl.trim() || lanState.value.trim() != homeUrl.trim() || headersState.value.trim() != headers.trim()
    SubScene("Server addresses", onBack) {
        ServerAddressContent(
            saving, primaryUrl, activeUrl ?: primaryUrl, colors, onHomeNetwork, onCheckAgain, !checking,
            addressState, lanState, headersState, hasChanges, primaryUrl, homeUrl, headers,
            onSave, { primary, home -> onSave(primary, home, headers) }, { changed -> onSave(primaryUrl, homeUrl, changed) },
            addressError != null,
        )
    }
    if (addressError != null) MessagePrompt("Couldn't update server address", addressError, onConfirm = onAddressErrorDismiss)
}

@Composable
private fun ActiveNowBadge() {
    val colors = AppTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp), tint = colors.success)
        Text("Active now", color = colors.success, style = AppTypography.caption)
    }
}

// ---- from SettingsSubScenes.10.kt ----
@Composable
private fun addressSection(
    state: MutableState<String>,
    hasOverride: Boolean,
    activeUrl: String?,
    theme: ThemeColors,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        placeholder = { Text("https://music.example.com") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    // The badge shows only when no override is set and an active URL exists.
    if (!hasOverride && activeUrl != null) ActiveNowBadge()
    Text(
        "Your always-reachable address (public domain or tunnel). It is verified with the server when you " +
            "change it.",
        color = theme.secondaryText(),
        style = Typography.helperText(),
    )
}
@Composable
private fun lanAddressSection(
    isOnLan: Boolean,
    theme: ThemeColors,
    state: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
    ) {
        OutlinedTextField(
            value = state.value,
            onValueChange = { state.value = it },
            placeholder = { Text("http://192.168.1.10:4533") },
            modifier = Modifier.weight(1f),
            singleLine = true,
        )
        // The button appears only for non-blank text and clears the field to an empty string.
        if (state.value.isNotBlank()) SubPlainButton("Remove") { state.value = "" }
    }
    // This badge depends only on isOnLan, not on the field's content.
    if (isOnLan) ActiveNowBadge()
    Text(
        "Optional LAN address used automatically while you're at home. It is saved as-is and checked for " +
            "reachability in the background, so you can set it even when away.",
        color = theme.secondaryText(),
        style = Typography.helperText(),
    )
}
@Composable
private fun headersSection(
    state: MutableState<String>,
    theme: ThemeColors,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        placeholder = { Text("Cf-Access-Client-Id: 1234.access") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = false,
        minLines = 2,
    )
    Text(
        "One per line, as Name: value. Checked with your server before it is saved, and the old headers stay " +
            "live if the check fails. Leave it empty to remove them.",
        color = theme.secondaryText(),
        style = Typography.helperText(),
    )
}
private fun MutableState<Boolean>.readFlag(): Boolean = value
private fun MutableState<Boolean>.writeFlag(v: Boolean) {
    value = v
}
// Commits only what differs from the current settings: both addresses together with the headers,
// the addresses alone, or the headers alone.
private fun commitChangedFields(
    onCommitUrl: (String, String, String) -> Unit,
    onCommitLanUrl: (String, String) -> Unit,
    onCommitHeaders: (String) -> Unit,
    serverUrl: MutableState<String>,
    localLanUrl: MutableState<String>,
    headers: MutableState<String>,
    currentUrl: String,
    currentLanUrl: String,
    currentHeaders: String,
) {
    // Comparisons are trimmed, so edits that only add or remove surrounding whitespace never
    // trigger a commit. For example, " a " against "a" counts as unchanged.
    val sameUrl = serverUrl.value.trim() == currentUrl.trim()
    val sameLan = localLanUrl.value.trim() == currentLanUrl.trim()
    // Headers are compared trimmed but passed on untrimmed, so the callback receives the text
    // exactly as typed, including blank lines.
    val sameHeaders = headers.value.trim() == currentHeaders.trim()
    // Branch order matters: the combined case must come first, because the addresses-only branch
    // would also match it and the header change would be dropped.
    when {
        (!sameUrl || !sameLan) && !sameHeaders ->
            onCommitUrl(serverUrl.value.trim(), localLanUrl.value.trim(), headers.value)
        !sameUrl || !sameLan -> onCommitLanUrl(serverUrl.value.trim(), localLanUrl.value.trim())
        !sameHeaders -> onCommitHeaders(headers.value)
        else -> Unit
    }
}

// ---- from SettingsSubScenesKt.5.kt ----
/**
 * The filter is set to null first, then onRetry and onComplete run, and the counter goes up by one
 * last, so both callbacks still see the count from before this click.
 */
internal fun onRetryClick(onRetry: () -> Unit, onComplete: () -> Unit, filterState: MutableState<String?>, countState: MutableState<Int>) {
    setFilter(filterState, null)
    onRetry()
    onComplete()
    setCount(countState, getCount(countState) + 1)
}

internal fun clearMessage(filterState: MutableState<String?>) {
    setFilter(filterState, null)
}

internal fun noOp() { }

internal fun ignoreText(text: String) { }

internal fun ignoreTexts(first: String, second: String, third: String) { }

internal fun noOpEvent() { }

/**
 * These getters and setters only read or write the given state's value and differ in name alone.
 */
internal fun getAddressValue(state: MutableState<String>): String = state.value

internal fun setAddressValue(state: MutableState<String>, value: String) { state.value = value }

internal fun getHostValue(state: MutableState<String>): String = state.value

internal fun setHostValue(state: MutableState<String>, value: String) { state.value = value }

internal fun getPortValue(state: MutableState<String>): String = state.value

internal fun setPortValue(state: MutableState<String>, value: String) { state.value = value }

@Composable
private fun CheckLabel(checking: Boolean, colors: ThemeColors, scope: RowScope) {
    // The muted colour while checking matches the disabled button state.
    Text(
        text = if (checking) "Checking..." else "Check",
        color = if (checking) colors.textMuted else colors.accent,
        style = Typography.body,
    )
}

@Composable
private fun ServerAddressContent(address: String?, colors: ThemeColors, onHomeNetwork: Boolean, onCheckAgain: () -> Unit, checking: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "Active now",
            color = colors.textPrimary,
            style = Typography.body,
        )
        // The weighted spacer takes the free width, pushing the status dot and label to the row's
        // end.
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(colors.activeIndicator()),
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = if (onHomeNetwork) "Home network" else "Primary",
            color = colors.textSecondary,
            style = Typography.body,
        )
    }
    SubDivider()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "Check again",
            color = colors.textPrimary,
            style = Typography.body,
        )
        Spacer(Modifier.weight(1f))
        // Disabled while a check is running, so a second check cannot start until the first one
        // finishes.
        TextButton(enabled = !checking, onClick = onCheckAgain) {
            CheckLabel(checking = checking, colors = colors, scope = this)
        }
    }
    // The divider sits inside this branch, so no divider is drawn when there is no address row.
    if (address != null) {
        SubDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "Address",
                color = colors.textPrimary,
                style = Typography.body,
            )
            Spacer(Modifier.weight(1f))
            // On one line with a middle ellipsis, a long address keeps both its start and its end
            // visible.
            Text(
                text = address,
                color = colors.textMuted,
                style = Typography.body,
                overflow = TextOverflow.MiddleEllipsis,
                maxLines = 1,
            )
        }
    }
    Text(
        text = "RenleVo uses the home-network address automatically whenever it can reach it, and falls back to the primary address everywhere else.",
        color = colors.textMuted,
        style = Typography.caption,
    )
}

// ---- from SettingsSubScenesKt.6.kt ----
// Content of the server address scene: the four setting sections followed by the save row.
@Composable
private fun ServerAddressContent(
    saving: Boolean,
    initialUrl: String,
    serverUrl: String,
    colors: ThemeColors,
    lanEnabled: Boolean,
    onRetry: () -> Unit,
    canRetry: Boolean,
    addressState: MutableState<String>,
    lanState: MutableState<String>,
    headersState: MutableState<String>,
    isDirty: Boolean,
    originalPrimary: String,
    originalSecondary: String,
    originalHeaders: String,
    onSaveTriple: Function3<String, String, String, Unit>,
    onSavePair: Function2<String, String, Unit>,
    onSaveSingle: (String) -> Unit,
    saveFailed: Boolean,
) {
    SubCard("Connection") {
        ServerAddressContent(serverUrl, colors, lanEnabled, onRetry, !canRetry)
    }
    SubCard("Primary server URL") {
        addressSection(addressState, lanEnabled, serverUrl, colors)
    }
    SubCard("Secondary server URL (home network)") {
        lanAddressSection(lanEnabled, colors, lanState)
    }
    SubCard("Custom HTTP headers") {
        headersSection(headersState, colors)
    }

    val savedState = remember { mutableStateOf(false) }
    val wasSavingState = remember { mutableStateOf(false) }
    // Keyed on saving and initialUrl, so this effect is cancelled and restarted whenever either
    // value changes. The two flags are remembered and keep their values across recompositions.
    LaunchedEffect(saving, initialUrl) {
        trackSaveCompletion(wasSavingState, saving, savedState, saveFailed)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (savedState.value) {
            // The icon has no content description because the "Saved" text beside it already
            // carries the meaning.
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.success
            )
            Text("Saved", color = colors.success, style = Typography.caption)
        }
        // The weighted spacer takes all free width. The saved indicator stays at the leading edge,
        // and the saving text and button sit at the trailing edge.
        Spacer(Modifier.weight(1f))
        if (saving) {
            Text("Saving\u2026", color = colors.textMuted, style = Typography.caption)
        }
        // Saving needs pending changes and a non-blank primary URL.
        val canSave = !saving && isDirty && addressState.value.isNotBlank()
        // Disabled while a save is running, so a second save cannot start before the first
        // completes.
        primaryButton(
            "Save changes",
            {
                // The original values are passed alongside the edited states.
                commitChangedFields(
                    onSaveTriple,
                    onSavePair,
                    onSaveSingle,
                    addressState,
                    lanState,
                    headersState,
                    originalPrimary,
                    originalSecondary,
                    originalHeaders
                )
            },
            canSave
        )
    }
}

/** A save that just ended without failing shows "Saved"; starting another hides it until that one ends. */
private fun trackSaveCompletion(wasSaving: MutableState<Boolean>, saving: Boolean, saved: MutableState<Boolean>, failed: Boolean) {
    if (saving) saved.value = false else if (wasSaving.value) saved.value = !failed
    wasSaving.value = saving
}

private fun getServerInfo(state: MutableState<ServerInfo>): ServerInfo = state.value


private fun setServerInfo(state: MutableState<ServerInfo>, info: ServerInfo) {
    state.value = info
}

private fun getScanStatus(state: MutableState<ScanStatus>): ScanStatus = state.value

private fun setScanStatus(state: MutableState<ScanStatus>, status: ScanStatus) {
    state.value = status
}

private fun getPrimaryUrl(state: MutableState<String>): String = state.value

private fun setPrimaryUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getSecondaryUrl(state: MutableState<String>): String = state.value

private fun setSecondaryUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getDirty(state: MutableState<Boolean>): Boolean = state.value

private fun setDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSaved(state: MutableState<Boolean>): Boolean = state.value

private fun setSaved(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun ServerDetailsRows(info: ServerInfo) {
    // A null type shows "Unknown" rather than an empty value.
    SubRow("Server type", info.type ?: "Unknown")
    // The version row and its leading divider appear only when a version is present.
    info.version?.let { version ->
        SubDivider()
        SubRow("Server version", version)
    }
    SubDivider()
    // A null protocol version shows an empty value, but the row is still shown.
    SubRow("API version", info.protocolVersion ?: "")
    SubDivider()
    SubRow("OpenSubsonic", if (info.openSubsonic) "Yes" else "No")
}

@Composable
private fun ServerExtensionsRows(info: ServerInfo, colors: ThemeColors) {
    if (info.extensions.isEmpty()) {
        Text("None advertised", color = colors.textMuted, style = Typography.body)
    } else {
        info.extensions.forEachIndexed { index, extension ->
            if (index > 0) {
                SubDivider()
            }
            SubRow(extension.name, extension.versionsLabel)
        }
    }
    // This caption is shown in both branches, including when no extensions are listed.
    Text(
        "Optional OpenSubsonic API capabilities this server supports. RenleVo uses these to enable features only when the server provides them.",
        color = colors.textMuted,
        style = Typography.caption
    )
}

// ---- from SettingsSubScenesKt.kt ----
// Server information scene: loads the server details and scan status and passes them to its section.
@Composable
internal fun ServerInformationScene(onBack: () -> Unit, client: SubsonicClient?) {
    val tk = AppTheme.colors
    val scope = rememberCoroutineScope()
    val infoState = remember { mutableStateOf<ServerInfo?>(null) }
    var info by infoState
    val scanState = remember { mutableStateOf<ScanStatus?>(null) }
    var scan by scanState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The scan section's message and its in-flight flag.
    val extensionsResult = remember { mutableStateOf<String?>(null) }
    val advanced = remember { mutableStateOf(false) }
    // Starts true whenever a client exists, so the first frame already shows the loading strip
    // instead of empty details.
    val busyState = remember { mutableStateOf(client != null) }
    var busy by busyState

    // Keyed on client, so signing in or switching clients reruns both requests.
    LaunchedEffect(client) {
        if (client == null) { busy = false; return@LaunchedEffect }
        busy = true
        runCatching { client.getServerInfo() }.onSuccess { info = it }.onFailure { error = it.message }
        // A failed scan-status call only clears scan and leaves error untouched, so server info
        // still shows when scan status can't be fetched.
        runCatching { client.getScanStatus3() }.onSuccess { scan = it }.onFailure { scan = null }
        // Cleared only after both calls finish, whether or not they failed.
        busy = false
    }

    SubScene("Server information", onBack) {
        SettingsSubScaffold(intro = "Compatibility details and onboarding helpers for RenleVo.") {
            if (client == null) {
                SettingsHeroStrip("Off-server", "The server information Subsonic experience end-points can't be executed until you sign in with a valid OpenSubsonic account. RenleVo's metadata-based library browse and local requirement management work when running standalone.")
            } else if (busy && (info == null)) {
                SettingsHeroStrip("Loading", "Fetching server info…")
            } else {
                SettingsHeroStrip("License", "RenleVo supports Subsonic + OpenSubsonic (navidrome-style loads for the organization scenes, lyrics! Scan controls can be used when supported by the server.")
            }
            // The section runs the scans: advanced says one is in flight, extensionsResult holds
            // its outcome.
            ServerInformationSection(client, tk, infoState, busyState, errorState, scanState, scope, advanced, extensionsResult)
        }
    }
}

/** The [intro] line of a settings page above its [content]. */
@Composable
private fun SettingsSubScaffold(intro: String, content: @Composable () -> Unit) {
    Text(intro, color = AppTheme.colors.textSecondary, style = Typography.caption)
    content()
}

/** A tinted strip with a [title] and a [body] at the top of a settings page. */
@Composable
private fun SettingsHeroStrip(title: String, body: String) {
    val colors = AppTheme.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.medium)).background(colors.accentSurface).padding(Dimens.spaceL),
        verticalArrangement = Arrangement.spacedBy(Dimens.xs),
    ) {
        Text(title, color = colors.accentText, style = Typography.label)
        Text(body, color = colors.textSecondary, style = Typography.body)
    }
}


// ---- from SettingsSubScenes.11.kt ----
@Composable
private fun ServerInformationSection(
    api: SubsonicClient?,
    appearance: ThemeColors,
    serverInfo: MutableState<ServerInfo?>,
    dirty: MutableState<Boolean>,
    theme: MutableState<String?>,
    activeTheme: MutableState<ScanStatus?>,
    scope: CoroutineScope,
    success: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val info = serverInfo.value
    val subtitle = when {
        info == null -> when {
            // Loading takes precedence over a missing client and over a stored error message.
            dirty.value -> "Loading…"
            api == null -> "Not connected to a server."
            theme.value != null -> theme.value ?: "Could not read server information."
            else -> "Could not read server information."
        }
        else -> null
    }
    if (info == null) {
        Text(
            text = subtitle.orEmpty(),
            color = appearance.textSecondary,
            style = Typography.RichUiTitle,
        )
        // Without server information, only the subtitle is shown and no cards follow.
        return
    }

    SubCard(label = "Server") {
        ServerDetailsRows(info)
    }

    // The extensions card is shown only for OpenSubsonic servers.
    if (info.openSubsonic) {
        SubCard(label = "Supported extensions") {
            ServerExtensionsRows(info, colors = appearance)
        }
    }

    SubCard(label = "Library scan") {
        // Positional arguments: success becomes the busy flag and error becomes the message state
        // of the scan section.
        LibraryScanSection(activeTheme, api, scope, success, error, appearance)
    }
}

@Composable
private fun LibraryScanSection(
    serverScanStatus: MutableState<ScanStatus?>,
    api: SubsonicClient?,
    scope: CoroutineScope,
    dirty: MutableState<Boolean>,
    theme: MutableState<String?>,
    appearance: ThemeColors,
) {
    val status = serverScanStatus.value
    val scanningText = when {
        status == null -> "Unknown"
        status.scanning -> "Scanning…"
        else -> "Idle"
    }
    SubRow(label = "Status", value = scanningText)
    if (status?.count != null) {
        SubDivider()
        // Groups digits by the default locale, so 12345 shows as "12,345".
        SubRow(label = "Track count", value = "%,d".format(status.count))
    }
    SubDivider()

    val scanButtons = listOf("Quick Scan" to false, "Full Scan" to true)
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
    ) {
        for ((label, fullScan) in scanButtons) {
            // Both buttons stay disabled while any scan request is in flight, so a second scan
            // cannot be started on top of it.
            val enabled = !dirty.value && api != null
            // The handler is rebuilt only when scope, api or fullScan change.
            val onClick: () -> Unit = remember(scope, api, fullScan) {
                {
                    dirty.value = true
                    scope.launch {
                        runCatching {
                            // With no client, startScan is not called and the result is null, so
                            // the message clears and the scan status resets to null, which shows
                            // "Unknown".
                            api?.let { client -> client.startScan(fullScan).getOrThrow(); client.getScanStatus() }
                        }.onSuccess {
                            val scanning = it?.scanning ?: false
                            val count = it?.count
                            theme.value = when {
                                // An idle result with no count clears any earlier message.
                                count == null -> if (scanning) "Scan running…" else null
                                scanning -> "Scan running… found $count track(s) so far."
                                else -> "Scan complete. The library now has $count track(s)."
                            }
                            serverScanStatus.value = it
                        }.onFailure {
                            theme.value = "Scan failed: ${it.message}"
                        }
                        // Reset after success or failure, and only once the request has returned.
                        dirty.value = false
                    }
                }
            }
            SubPlainButton(label, enabled, onClick)
        }
    }
    val message = theme.value
    if (message != null) {
        Text(
            text = message,
            color = appearance.textMuted,
            style = Typography.RichUiMeta,
        )
    }
}

@Composable
private fun LibrarySyncSection(
    appearance: ThemeColors,
    serverScanStatus: MutableState<ScanStatus?>,
) {
    val status = serverScanStatus.value
    SubRow(
        label = "Status",
        value = status?.let { if (it.scanning) "Scanning" else "Idle" } ?: "Unknown",
    )
    val count = status?.count
    if (count != null) {
        SubDivider()
        SubRow(label = "Tracks on server", value = "%,d".format(count))
    }
    Text(
        text = "Sync asks your Navidrome server to scan its music folders for new, changed, or " +
            "removed files. Starting a scan usually needs an admin account on the server.",
        color = appearance.textMuted,
        style = Typography.RichUiMeta,
    )
}

// Click handler of the sync button: marks the sync as running, clears the last error and starts the scan.
private fun startLibrarySync(
    scope: CoroutineScope,
    syncing: MutableState<Boolean>,
    syncError: MutableState<String?>,
    api: SubsonicClient?,
    fullScan: Boolean,
    onComplete: () -> Unit,
    scanStatus: MutableState<ScanStatus?>,
) {
    // Set before launching so the running state and cleared error show at once.
    syncing.value = true
    syncError.value = null
    scope.launch {
        runCatching {
            api?.let { client -> client.startScan(fullScan).getOrThrow(); client.getScanStatus() }
        }.onSuccess {
            scanStatus.value = it
            // onComplete runs only on success, including the no-client case where the status
            // becomes null.
            onComplete()
        }.onFailure {
            syncError.value = it.message
        }
        // The syncing flag is cleared whether the scan succeeded or failed.
        syncing.value = false
    }
}

// ---- from SettingsSubScenesKt.2.kt ----
@Composable
fun LibrarySyncScene(
    onBack: () -> Unit,
    api: SubsonicClient?,
    onSync: () -> Unit
) {
    val themeColors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val scanState = remember { mutableStateOf<ScanStatus?>(null) }
    var scanStatus by scanState
    val isScanning = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(api) {
        // A failing status request leaves no status shown
        scanStatus = api?.let { client -> runCatching { client.getScanStatus() }.getOrNull() }
    }

    SubScene(
        title = "Library Sync",
        onBack = onBack
    ) {
        // The server library's figures, then the Quick and Full Sync buttons; onSync runs after a
        // scan was started.
        LibrarySyncSceneContent(themeColors, scanState, api, scope, onSync, isScanning, message)

        scanStatus?.let { status ->
            Text(
                text = when {
                    // Without a percentage, the text is plain "Scanning...".
                    status.scanning -> status.progressPercent?.let { "Scanning... $it%" } ?: "Scanning..."
                    status.lastScan != null -> "Last scan: ${status.lastScan}"
                    else -> "No scan running"
                },
                color = themeColors.subtext,
                fontSize = 13.sp
            )
        }

    }
}

/**
 * "playlist" and "playlists" are separate keys with separate labels. Any other key falls back to
 * "Cached <key>".
 */
private fun cacheLabel(key: String): String {
    return when (key) {
        "artist" -> "Cached artists"
        "album" -> "Cached albums"
        "playlist" -> "Cached playlists"
        "playlists" -> "Cached playlist lists"
        else -> "Cached $key"
    }
}

@Composable
fun LibraryStatisticsScene(
    onBack: () -> Unit,
    api: SubsonicClient?,
    playingTime: Long?,
    calculating: Boolean,
    playingTimeNote: String?,
    onCalculate: (LibraryStatistics?) -> Unit,
    onRefresh: () -> Unit,
    onSongsLoaded: (Int?) -> Unit
) {
    val themeColors = AppTheme.colors
    // Bumping this counter is what restarts the loading effect below, because it is one of the
    // effect's keys.
    var refreshTick by remember { mutableStateOf(0) }
    val statsState = remember { mutableStateOf<LibraryStatistics?>(null) }
    var stats by statsState
    // It starts true so the first frame shows the loading state before the effect has run.
    val loadingState = remember { mutableStateOf<Boolean>(true) }
    var isLoading by loadingState

    LaunchedEffect(api, refreshTick) {
        isLoading = true
        stats = if (api != null) Formatter.loadStats(api) else null
        isLoading = false
        // This receives null when there is no client.
        onSongsLoaded(stats?.songCount)
    }

    SubScene(
        title = "Library statistics",
        onBack = onBack,
        trailingAction = {
            Spacer(Modifier.width(8.dp))
            Box(Modifier.clickable(onClick = {
                refreshTick += 1
                onRefresh()
            })) {
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = "Refresh",
                    tint = themeColors.muted,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    ) {
        showLibraryStatistics(themeColors, statsState, loadingState, playingTime, calculating, onCalculate, playingTimeNote)
    }
}

/**
 * Leftover seconds are dropped. For example, 93784 gives "1 d 2 h", 3700 gives "1 h 1 min", and
 * anything under 60 gives "0 min".
 */
private fun formatPlayingTime(seconds: Long): String {
    val days = seconds / 86400
    val hours = (seconds % 86400) / 3600
    val minutes = (seconds % 3600) / 60
    return when {
        days > 0 -> "${days} d ${hours} h"
        hours > 0 -> "${hours} h ${minutes} min"
        else -> "${minutes} min"
    }
}

// ---- from SettingsSubScenesKt.7.kt ----
    // ── Sync options ──────────────────────────────────────────────────────────

    @Composable
    private fun SyncOptionsContent(
        colors: ThemeColors,
        api: SubsonicClient?,
        scope: CoroutineScope,
        onRun: () -> Unit,
        busy: MutableState<Boolean>,
        message: MutableState<String?>,
        library: MutableState<ScanStatus?>
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.medium)) {
            // Each option is a label and whether it runs a full sync
            val pairs = listOf("Quick Sync" to false, "Full Sync" to true)
            for ((label, full) in pairs) {
                // Both buttons share this rule: they are disabled while a sync is in progress or
                // when there is no client to sync with.
                val enabled = !busy.value && api != null
                // Keyed on what decides which sync runs; busy, message and library are read
                // through their state holders when clicked, so they are not keys.
                val onClick = remember(scope, api, full, onRun) {
                    { startLibrarySync(scope, busy, message, api, full, onRun, library) }
                }
                SubPlainButton(label, enabled, onClick)
            }
        }
        // The status line appears only while a message is set.
        message.value?.let { text ->
            Text(text, color = colors.textSecondary, style = Typography.caption)
        }
        Text(
            "Quick Sync picks up new and changed files. Full Sync re-reads the whole library and is slower.",
            color = colors.textSecondary,
            style = Typography.caption
        )
    }

    // ── Library ──────────────────────────────────────────────────────────

    @Composable
    private fun LibrarySyncSceneContent(
        colors: ThemeColors,
        library: MutableState<ScanStatus?>,
        api: SubsonicClient?,
        scope: CoroutineScope,
        onRun: () -> Unit,
        busy: MutableState<Boolean>,
        message: MutableState<String?>
    ) {
        // The library summary comes before the scan controls that change it.
        SubCard("Server library") {
            LibrarySyncSection(colors, library)
        }
        SubCard("Scan") {
            SyncOptionsContent(colors, api, scope, onRun, busy, message, library)
        }
    }

    private fun getTicks(
        count: MutableState<Int>
    ): Int {
        return count.value
    }

    private fun setTicks(
        count: MutableState<Int>,
        next: Int
    ) {
        count.value = next
    }

    private fun getStatistics(
        stats: MutableState<LibraryStatistics?>
    ): LibraryStatistics? {
        return stats.value
    }

    private fun setStatistics(
        stats: MutableState<LibraryStatistics?>,
        next: LibraryStatistics?
    ) {
        stats.value = next
    }

    private fun getLoading(
        loaded: MutableState<Boolean>
    ): Boolean {
        return loaded.value
    }

    private fun setLoading(
        loaded: MutableState<Boolean>,
        next: Boolean
    ) {
        loaded.value = next
    }

    // Runs the refresh and bumps the tick counter so the statistics reload
    private fun onRefreshClicked(onRefresh: () -> Unit, refreshTicks: MutableState<Int>) {
        onRefresh()
        // The refresh call runs first; the tick then changes, so anything that reads it reloads
        // after the new data is requested.
        setTicks(refreshTicks, getTicks(refreshTicks) + 1)
    }

    @Composable
    private fun refreshButton(
        colors: ThemeColors,
        onRefresh: () -> Unit,
        refreshTicks: MutableState<Int>
    ) {
        val modifier = Modifier.clip(RoundedCornerShape(Shapes.small))
        // Only onRefresh is a key; the tick counter is read and written through its holder at
        // click time.
        val onClick = remember(onRefresh) {
            { onRefreshClicked(onRefresh, refreshTicks) }
        }
        Text(
            "Refresh",
            modifier.onPress(onClick).padding(horizontal = Spacing.medium, vertical = 4.dp),
            color = colors.accent,
            style = Typography.label
        )
    }

    @Composable
    private fun libraryStatisticsContent(
        colors: ThemeColors,
        stats: MutableState<LibraryStatistics?>
    ) {
        // Each row gets null until statistics have loaded.
        SubCountRow("Songs", getStatistics(stats)?.songCount)
        SubCountRow("Albums", getStatistics(stats)?.albumCount, true)
        SubCountRow("Artists", getStatistics(stats)?.artistCount, true)
        SubCountRow("Genres", getStatistics(stats)?.genreCount, true)
        SubCountRow("Playlists", getStatistics(stats)?.playlistCount, true)
        // The library count is only worth showing when there is more than one
        getStatistics(stats)?.folderCount?.takeIf { it > 1 }?.let { libraries ->
            SubDivider()
            SubRow("Libraries", libraries.toString())
        }
        // The row is skipped when the server reports no songs-per-album figure.
        getStatistics(stats)?.averageSongsPerAlbum?.let { perAlbum ->
            SubDivider()
            // Locale.ROOT keeps the decimal point as "." whatever the user's locale, so 12.345 is
            // shown as "12.3".
            SubRow("Songs per album", String.format(Locale.ROOT, "%.1f", perAlbum))
        }
        SubDivider()
        Text(
            "Counted across every library on your server, whichever one you are browsing.",
            color = colors.textSecondary,
            style = Typography.caption
        )
    }

    @Composable
    private fun libraryStatisticsDetails(
        stats: MutableState<LibraryStatistics?>
    ) {
        // The songs, albums and artists starred on the server.
        SubCountRow("Songs", getStatistics(stats)?.starredSongs)
        SubCountRow("Albums", getStatistics(stats)?.starredAlbums, true)
        SubCountRow("Artists", getStatistics(stats)?.starredArtists, true)
    }

    private fun onSongCountClicked(onClick: (Int?) -> Unit, stats: MutableState<LibraryStatistics?>) {
        // Passes null when statistics have not loaded yet.
        onClick(getStatistics(stats)?.songCount)
    }

// ---- from SettingsSubScenesKt.8.kt ----
@Composable
private fun showPlayingTime(playingTime: Long?, loading: Boolean, colors: ThemeColors, onCountClick: (LibraryStatistics?) -> Unit, caption: String?, statsState: MutableState<LibraryStatistics?>) {
    when {
        // A known total takes precedence over the loading flag, so a finished result shows even if
        // loading is still set.
        playingTime != null -> SubRow("Total playing time", formatPlayingTime(playingTime))
        loading -> Text("Adding up albums\u2026", color = colors.bodyText, style = Typography.bodyStyle())
        else -> {
            // The statistics are read when the button is clicked, not when the row was composed,
            // so the callback gets the latest value.
            SubPlainButton("Calculate total playing time", true) { onCountClick(statsState.value) }
            if (caption != null) {
                Text(caption, color = colors.qualFreq, style = Typography.noteStyle())
            }
            Text("Only your albums carry a length, so this reads them a page at a time. A library of five thousand albums takes about ten requests and a few seconds.", color = colors.spectrumBorder, style = Typography.noteStyle())
        }
    }
}

@Composable
private fun showLastScan(stats: LibraryStatistics) {
    if (stats.isScanning) {
        SubRow("Status", "Scanning now")
        SubDivider()
    }
    stats.lastScan?.let { lastScan ->
        Formatter.formatInstant(lastScan)?.let { finished ->
            SubRow("Finished", finished)
        }
    }
    // Each optional row from here on draws its own divider above it.
    stats.lastScanSeconds?.let { seconds ->
        SubDivider()
        SubRow("Took", Formatter.formatSeconds(seconds))
    }
    stats.scanType?.let { type ->
        SubDivider()
        SubRow("Type", type)
    }
    SubCountRow("Folders", stats.scanFolderCount, true)
}

@Composable
private fun showNotAvailableNote(colors: ThemeColors) {
    Text("Total size and missing files are not part of the API RenleVo speaks to your server. Your server's own web page can show them, because it reads its database directly.", color = colors.bodyText, style = Typography.bodyStyle())
}

@Composable
private fun showLibraryStatistics(colors: ThemeColors, statsState: MutableState<LibraryStatistics?>, loadingState: MutableState<Boolean>, playingTime: Long?, loading: Boolean, onCountClick: (LibraryStatistics?) -> Unit, caption: String?) {
    // Without statistics no card is drawn; the loading flag only picks which message stands in
    // their place.
    if (readLibraryStats(statsState) == null) {
        Text(if (readBooleanState(loadingState)) "Loading\u2026" else "Could not read your library statistics.", color = colors.bodyText, style = Typography.bodyStyle())
        return
    }
    SubCard("Your library") {
        libraryStatisticsContent(colors, statsState)
    }
    val stats2 = readLibraryStats(statsState)
    // Missing favorite counts are treated as zero, so this card appears only when at least one
    // count is positive.
    if ((stats2?.starredSongs ?: 0) + (stats2?.starredAlbums ?: 0) + (stats2?.starredArtists ?: 0) > 0) {
        SubCard("Your favorites") {
            libraryStatisticsDetails(statsState)
        }
    }
    SubCard("Playing time") {
        showPlayingTime(playingTime, loading, colors, onCountClick, caption, statsState)
    }
    // The scan card only appears when the server reported anything about a scan
    if (stats2 != null && (stats2.isScanning || stats2.lastScan != null || stats2.scanFolderCount != null || stats2.scanType != null)) {
        SubCard("Last scan") {
            showLastScan(stats2)
        }
    }
    SubCard("Not available") {
        showNotAvailableNote(colors)
    }
}

private fun readLibraryStats(state: MutableState<LibraryStatistics?>): LibraryStatistics? = state.value

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun onSimilarSelect(onSelect: (String, String) -> Unit, track: EnrichedTrack) {
    onSelect(track.title, track.artist)
}

private fun onTopSelect(onSelect: (String, String) -> Unit, play: RecordedPlay) {
    onSelect(play.title, play.artist.orEmpty())

}

// ---- from SettingsSubScenes.6.kt ----
@Composable
fun BrowseScrobblesScene(
    onBack: () -> Unit, compact: Boolean,
    enriched: List<EnrichedTrack>,
    plays: List<RecordedPlay>,
    isLoading: Boolean,
    error: String?,
    hasServer: Boolean,
    onAction: (String, update:String) -> Unit,
    message: String?, onDismiss: () -> Unit,
) {
    val c = AppTheme.colors
    // Compact layouts use the full width; otherwise the scene is capped at 640dp.
    val maxWidth: Dp? = if (compact) null else 640.dp
    SubScene("Browse Scrobbles", onBack, maxContentWidth = maxWidth) {
        RecentPlaysContent(hasServer, enriched, isLoading, error, plays, isLoading, c, onAction)
    }
    // Shown over the scene while message is non-null; OK and outside dismissal both go to
    // onDismiss.
    if (message != null) {
        // Any message starting with "Couldn't reach" gets the server title; every other message is
        // titled as a library miss.
        MessagePrompt(
            title = if (message.startsWith("Couldn't reach")) "Couldn't reach your server" else "Not in your library",
            message = message, onConfirm = onDismiss,
        )
    }
}

// ---- from SettingsSubScenes.7.kt ----
@Composable
private fun ScrobbleRow(
    title: String,
    artist: String?,
    album: String?,
    artworkPath: String,
    time: Long,
    now: Long,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.card))
            .onPress(onClick)
            .padding(horizontal = Dimens.gutter(), vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gutter()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val art = BitmapLoader.loadBitmap(artworkPath.ifBlank { null }, 88)
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(6.dp))
                .background(colors.artworkBackground),
            contentAlignment = Alignment.Center,
        ) {
            // Null artwork shows a note icon in the same 44 dp box, so rows stay aligned.
            if (art != null) {
                Image(art, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textTertiary)
            }
        }
        // Weight gives the captions only the width left after the 44 dp artwork and the time
        // label, so long text is cut off with an ellipsis instead of pushing the time out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Captions stay on a single line and end in an ellipsis.
            Text(
                text = title,
                color = colors.textPrimary,
                style = AppTypography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null subtitle skips the second line entirely, so the row shows one caption instead
            // of an empty line.
            val subtitle = joinNonBlank(artist, album)
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    style = AppTypography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The time label's width comes from its text, and it is drawn last so it stays at the
        // row's end.
        Text(
            text = Formatters.formatRelativeTime(time, now),
            color = colors.textTertiary,
            style = AppTypography.labelSmall,
        )
    }
}

/** The time now, read once when the list is first drawn. */
@Composable
private fun rememberNowMillis(): Long = remember { System.currentTimeMillis() }

/**
 * Null and blank strings count as absent; kept values are not trimmed. For example, ("Artist", "

 * ") gives "Artist", ("A", "B") gives "A · B", and (null, "") gives null.
 */
fun joinNonBlank(a: String?, b: String?): String? {
    val ax = a?.takeIf { it.isNotBlank() }
    val bx = b?.takeIf { it.isNotBlank() }
    return when {
        ax != null && bx != null -> "$ax · $bx"
        ax != null -> ax
        bx != null -> bx
        else -> null
    }
}

// ---- from SettingsSubScenes.12.kt ----
// Scrobble history list of the browse-scrobbles scene.
@Composable
private fun ScrobbleHistoryContent(
    list: List<RecordedPlay>,
    loaded: Boolean,
    colors: ThemeColors,
    onPlay: (String, String) -> Unit,
) {
    // An empty list means loading until loaded is true, then no plays.
    if (list.isEmpty()) {
        Text(
            if (loaded) "No local plays yet. Tracks you play on this device will appear here once they pass the halfway mark."
            else "Loading…",
            style = Typography.bodyStyle(),
            color = colors.mutedColor()
        )
    } else {
        // Read once, outside the loop, so every row's relative time uses the same instant.
        val now = rememberNowMillis()
        // The divider is drawn between rows, never above the first.
        list.forEachIndexed { i, play ->
            if (i > 0) SubDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Shapes.smallRadius()))
                    .onPress { onTopSelect(onPlay, play) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With fill = false the title takes only the width it needs and gives up space to
                // the time label, so it is cut with an ellipsis on one line only when it is too
                // long.
                Text(
                    text = play.title,
                    style = Typography.bodyStyle(),
                    color = colors.bodyColor(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // Takes the spare width so the time label sits at the right edge when the title is
                // short.
                Spacer(Modifier.weight(1f))
                Text(
                    Formatters.formatRelativeTime(play.playedAtMs, now),
                    style = Typography.captionStyle(),
                    color = colors.subtleColor()
                )
            }
        }
    }

    // Shown in every state, including while loading.
    Text(
        "This is only what you played on this device. Connect Last.fm (in Settings) to browse your full scrobble history across every device.",
        style = Typography.captionStyle(),
        color = colors.subtleColor()
    )
}

// ---- from SettingsSubScenes.13.kt ----
@Composable
internal fun RecentPlaysContent(
    hasServer: Boolean,
    recentPlays: List<EnrichedTrack>,
    isLoading: Boolean,
    error: String?,
    localPlayHistory: List<RecordedPlay>,
    loadingLocalHistory: Boolean,
    colors: ThemeColors,
    onTrackClick: (title: String, artist: String) -> Unit,
) {
    // Branch order matters: "Loading…" shows only while the server list is still empty, so a
    // refresh keeps the rows already on screen. Without a server, every server field is ignored.
    when {
        hasServer && isLoading && recentPlays.isEmpty() ->
            Text("Loading…", color = colors.textSecondary, style = Typography.body)
        // An empty list is reported as a failure only when error is non-null. Otherwise it counts
        // as genuinely empty.
        hasServer && recentPlays.isEmpty() ->
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    if (error != null) "Couldn't load recent plays" else "No recent plays",
                    color = colors.textPrimary,
                    style = Typography.body,
                )
                Text(
                    if (error != null) "Try again in a moment."
                    else "Tracks you play will appear here once they scrobble.",
                    color = colors.textSecondary,
                    style = Typography.caption,
                )
            }
        hasServer ->
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Read once, outside the loop, so every row measures its played time against the
                // same instant.
                val baseMs = rememberNowMillis()
                recentPlays.forEach { track ->
                    ScrobbleRow(
                        track.title,
                        track.artist,
                        track.album,
                        track.coverArt,
                        track.playedAtMs,
                        baseMs,
                    ) { onSimilarSelect(onTrackClick, track) }
                }
            }
        else ->
            SubCard("Local play history") {
                // Reached whenever hasServer is false, even if server plays, loading or error are
                // set.
                ScrobbleHistoryContent(
                    list = localPlayHistory,
                    loaded = !loadingLocalHistory,
                    colors = colors,
                    onPlay = onTrackClick,
                )
            }
    }
}

@Composable
internal fun PairServerHint(colors: ThemeColors) {
    Text(
        "Pair a server to manage corrections.",
        color = colors.textPrimary,
        style = Typography.body,
    )
}

private fun invokeCorrection(action: (MetadataCorrection) -> Unit, correction: MetadataCorrection) =
    action(correction)

private fun invokeCorrectionId(action: (String) -> Unit, correction: MetadataCorrection) =
    action(correction.id)

// ---- from SettingsSubScenes.8.kt ----
/** Card that searches for an album and saves a corrected track through [onSave]. */
@Composable
private fun AddCorrectionCard(
    correctedIds: Set<String>,
    searchAlbum: (suspend (String) -> SearchResults?)?,
    onSave: (Track) -> Unit,
) {
    val c = AppTheme.colors
    val scope = rememberCoroutineScope()
    // These states survive recomposition but reset when the card leaves the composition, so a
    // pending query and its results are lost on navigating away.
    val query = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    val found = remember { mutableStateOf<SearchResults?>(null) }
    // Keyed on scope and searchAlbum so a new search function rebuilds the lambda instead of
    // keeping a stale capture. The state holders are passed whole, so each call reads the current
    // query rather than the one from when the lambda was built.
    val runSearch = remember(scope, searchAlbum) { { searchAlbum?.let { triggerSearch(scope, query, running, it, found) } ?: Unit } }
    SubCard("Add correction") {
        addCorrectionCard(c, runSearch, query, found, running, onSave, correctedIds)
    }
}

@Composable
internal fun ServerHealthDetailScene(
    onBack: () -> Unit,
    item: LibraryScanItem,
    scan: LibraryStats?,
    onLinkServer: (String) -> Unit,
) {
    val c = AppTheme.colors
    // Without a scan that measured something, the page says "Not measured yet" instead of a
    // share.
    val notMeasured = scan?.isReady != true
    // Without a scan the ratio counts as zero.
    val ratio = if (scan != null) item.fraction(scan) else 0.0
    SubScene("Server Health: ${item.title}", onBack) {
        HealthDetailContent(item, ratio, c, notMeasured, onLinkServer)
    }
}

/** The explanation for a health item, phrased to the status its ratio falls into. */
private fun healthExplanation(item: LibraryScanItem, ratio: Double): String {
    // Any status other than GOOD or PARTIAL falls through to the last text of each item. That text
    // is worded for an almost-empty ratio.
    val level = healthStatus(ratio)
    val healthy = level == ItemStatus.GOOD
    val partial = level == ItemStatus.PARTIAL
    // This when has no else branch, so adding a LibraryScanItem entry will not compile until it
    // gets an explanation here and guidance in healthGuidance.
    return when (item) {
        LibraryScanItem.ARTIST_IMAGES -> if (healthy) {
            "Your server has a real photo for nearly every artist. Nothing to do here."
        } else if (partial) {
            "This counts real photographs of the artists, not album art. Where your server has " +
                "no photo, RenleVo shows one of that artist's album covers instead, which is " +
                "why your artist grid still looks complete. Nothing is broken and nothing " +
                "is missing from your music: artist photos do not live inside your audio files, " +
                "so your server has to supply them."
        } else {
            "Your server has almost no real artist photographs, so RenleVo shows an album " +
                "cover for each artist instead. That is why your artist grid still looks " +
                "complete. Nothing is broken and nothing is missing from your music: artist " +
                "photos do not live inside your audio files, so your server has to supply them."
        }
        LibraryScanItem.LYRICS -> if (healthy) {
            "Lyrics are being returned for most tracks. No action needed."
        } else if (partial) {
            "Some tracks return lyrics, most do not. Embedding lyrics in the audio files " +
                "or installing a Navidrome lyrics plugin closes the gap."
        } else {
            "Almost no tracks return lyrics. Your server has no embedded lyrics, no .lrc " +
                "files, and no lyrics plugin installed."
        }
        LibraryScanItem.ALBUM_COVERS -> if (healthy) {
            "Album covers are present for most tracks. No action needed."
        } else if (partial) {
            "Some albums are missing cover art. Use MusicBrainz Picard to auto-tag and " +
                "embed covers into the files."
        } else {
            "Almost no albums carry cover art. Album covers come from the audio files " +
                "themselves (embedded ID3 / MP4 tags) or a cover.jpg in the album folder; " +
                "this is a file-level fix."
        }
    }
}

private fun healthGuidance(item: LibraryScanItem): List<GuidanceItem> =
    when (item) {
        // Each link is a label-to-URL pair. The label is the text shown and the second value is
        // the target.
        LibraryScanItem.ARTIST_IMAGES ->
            listOf(
                GuidanceItem(
                    title = "Why your artist grid still looks complete",
                    detail = "A low score here does not mean pictures are missing. Some artists " +
                        "show one of their album covers instead of a photo, and your library is fine.",
                    blackWhite =
                        "Your server sends a picture for every artist. When it has no real photo " +
                            "of the artist, it sends one of that artist's album covers instead, " +
                            "and RenleVo shows that. So a low score here does not mean pictures " +
                            "are missing from the app: it means some of the pictures you see are " +
                            "album art rather than photos of the artist. This is cosmetic, it is " +
                            "very common, and your library is fine. In Navidrome, real artist " +
                            "photos come from its metadata agents, or from an artist image file " +
                            "you keep in your music folders.",
                ),
                GuidanceItem(
                    title = "How it works",
                    detail = "Navidrome fetches artist images, biographies, and similar artists " +
                        "from metadata agents. Deezer and ListenBrainz are enabled by default with " +
                        "no API key; Last.fm is included by default but only activates once you " +
                        "supply ND_LASTFM_APIKEY and ND_LASTFM_SECRET in your Navidrome config.",
                ),
                GuidanceItem(
                    title = "Add a Last.fm API key (free, 30 seconds)",
                    detail = "Adding a Last.fm key on your server often catches artists the other " +
                        "agents do not recognize, especially indie or regional names.",
                    links = listOf(
                        "Open Last.fm API form" to "https://www.last.fm/api/account/create",
                        "Navidrome external services docs" to "https://www.navidrome.org/docs/usage/integration/external-services/",
                    ),
                ),
            )
        LibraryScanItem.LYRICS ->
            listOf(
                GuidanceItem(
                    title = "How Navidrome handles lyrics",
                    detail = "Navidrome reads lyrics from these sources in order, set via the " +
                        "ND_LYRICSPRIORITY config: .lrc file next to the audio file, .txt file next " +
                        "to the audio file, embedded in the audio file (USLT or SYLT tag), and " +
                        "finally any third-party lyrics plugin you have installed.",
                ),
                GuidanceItem(
                    title = "Easiest path: install a lyrics plugin",
                    detail = "A community-maintained lyrics plugin fetches missing lyrics from " +
                        "LRCLib (CC0 public domain) and other sources. Drop the .wasm file into " +
                        "your Navidrome plugins folder, add the plugin name to ND_LYRICSPRIORITY, " +
                        "restart the container.",
                    links = listOf(
                        "navidrome-lyrics-plugin on GitHub" to "https://plugins.example/navidrome-lyrics-plugin",
                    ),
                ),
                GuidanceItem(
                    title = "Alternative: embed lyrics in files",
                    detail = "MusicBrainz Picard can embed lyrics directly into each audio file " +
                        "using the USLT (unsynced) or SYLT (synced) tag. Once embedded, Navidrome " +
                        "serves them on the next library scan.",
                    links = listOf(
                        "MusicBrainz Picard" to "https://picard.musicbrainz.org",
                    ),
                ),
            )
        LibraryScanItem.ALBUM_COVERS ->
            listOf(
                GuidanceItem(
                    title = "Where album covers come from",
                    detail = "Album covers are NOT fetched by Navidrome metadata agents. They " +
                        "come from one of two places: embedded inside each audio file (ID3v2 " +
                        "APIC frame for MP3, MP4 covr atom for AAC), or a cover.jpg / folder.jpg " +
                        "file in the album folder.",
                ),
                GuidanceItem(
                    title = "Fix the files",
                    detail = "MusicBrainz Picard auto-tags your library and embeds cover art into " +
                        "each file: drag a folder in, cluster, lookup, save. After Picard finishes, " +
                        "trigger a Quick Scan in Navidrome to pick up the new artwork.",
                    links = listOf(
                        "MusicBrainz Picard" to "https://picard.musicbrainz.org",
                    ),
                ),
            )
    }

// ---- from SettingsSubScenesKt.9.kt ----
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
        if (i > 0) SubDivider()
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
            DestructiveTextButton("Remove") { remove(correction) }
        }
    }
}

@Composable
internal fun lyricsSelectionsList(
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
        if (i > 0) SubDivider()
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
            DestructiveTextButton("Remove") { remove(sel) }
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

// ---- from SettingsSubScenesKt.10.kt ----
private fun readQuery(state: MutableState<String>): String = state.value
private fun setQuery2(state: MutableState<String>, s: String) { state.value = s }
private fun isSearching(state: MutableState<Boolean>): Boolean = state.value
private fun setSearching(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readResults(state: MutableState<SearchResults?>): SearchResults? = state.value
private fun setResults(state: MutableState<SearchResults?>, v: SearchResults?) { state.value = v }

@Composable
internal fun MetadataCorrectionsScene(
    connected: Boolean,
    search: (suspend (String) -> SearchResults?)?,
    onPickTrack: ((Track) -> Unit)?,
    corrections: List<MetadataCorrection>, q: ThemeColors,
    onEditCorrection: (MetadataCorrection) -> Unit, onDeleteCorrection: (MetadataCorrection) -> Unit,
) {
    // Without a connection only the pairing hint shows.
    if (!connected) {
        SubCard("Corrections") { PairServerHint(q) }
        return
    }
    // The add card needs both callbacks and is hidden if either is null.
    if (search != null && onPickTrack != null) {
        val existingIds = corrections.map { it.id }.toSet()
        AddCorrectionCard(existingIds, search, onPickTrack)
    }
    SubCard("Corrections") { correctionsList(corrections, q, onEditCorrection, onDeleteCorrection) }
    if (corrections.isNotEmpty()) {
        Text(
            "Corrections show in your library and in your desktop's media controls, on this device. Your music files are not changed.",
            color = q.muted, style = Typography.caption,
        )
    }
}

private fun invokeAction(fn: () -> Unit) { fn() }
private fun applyToTrack(fn: (Track) -> Unit, track: Track) { fn(track) }

@Composable
private fun SearchIcon(q: ThemeColors) {
    Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = q.muted)
}

// Starts a search only for a non-blank query and when no search is already running.
private fun triggerSearch(
    scope: CoroutineScope, query: MutableState<String>,
    isSearching: MutableState<Boolean>,
    search: suspend (String) -> SearchResults?,
    results: MutableState<SearchResults?>,
) {
    if (readQuery(query).isNotBlank() && !isSearching(isSearching)) {
        // The flag is set before launching, so a second trigger made before the coroutine runs is
        // rejected.
        setSearching(isSearching, true)
        scope.launch {
            try {
                // The query is read inside the coroutine, so the text searched is whatever the
                // state holds when it runs.
                setResults(results, search(readQuery(query)))
            } finally {
                // Clearing in finally also runs if the search throws or is cancelled; otherwise
                // the flag would stay true and block every later search.
                setSearching(isSearching, false)
            }
        }
    }
}

private fun onQueryChanged(query: MutableState<String>, results: MutableState<SearchResults?>, s: String) {
    setQuery2(query, s)
    // A blank query drops the old results so they no longer show.
    if (s.isBlank()) setResults(results, null)
}

// ---- from SettingsSubScenesKt.11.kt ----
// Content of the card that lets the user search the library and pick a song whose metadata
// should be corrected. It relies on the following members declared elsewhere in the file:
//   fun readQuery(state: MutableState<String>): String
//   fun isSearching(state: MutableState<Boolean>): Boolean
//   fun readResults(state: MutableState<SearchResults?>): SearchResults?
//   fun SearchIcon(colors: ThemeColors)
//   fun SearchPlaceholder()
//   fun SubDivider()
//   fun onQueryChanged(query: MutableState<String>, results: MutableState<SearchResults?>, value: String)
//   fun invokeAction(action: () -> Unit)
//   fun applyToTrack(onSelected: (Track) -> Unit, track: Track)
@Composable
internal fun addCorrectionCard(
  colors: ThemeColors,
  onAction: () -> Unit,
  query: MutableState<String>,
  results: MutableState<SearchResults?>,
  searching: MutableState<Boolean>,
  onTrackSelected: (Track) -> Unit,
  correctedTrackIds: Set<String>,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
  ) {
    // Edits pass the results state along with the query, so onQueryChanged can update both.
    OutlinedTextField(
      value = readQuery(query),
      onValueChange = { onQueryChanged(query, results, it) },
      modifier = Modifier.weight(1f),
      singleLine = true,
      placeholder = { Text("Search your library") },

      leadingIcon = { SearchIcon(colors) },
    )
    val busy = isSearching(searching)
    val label = if (busy) "Searching…" else "Search"
    // The color follows only the blank query, not busy. During a search the label stays
    // accent-colored even though it can't be pressed.
    Text(
      text = label,
      modifier =
        Modifier.clip(RoundedCornerShape(AppShapes.cornerRadius()))
          .then(
            if (readQuery(query).isNotBlank() && !busy) {
              // The press handler is attached only when the query has text and no search is
              // running. Otherwise the label is inert, so a second search cannot start while one
              // is in progress.
              Modifier.onPress { invokeAction(onAction) }
            } else Modifier
          )
          .padding(horizontal = Spacing.medium, vertical = 6.dp),
      color = if (readQuery(query).isBlank()) colors.mutedText() else colors.accent,
      style = AppTypography.label,
    )
  }
  Text(
    text = "Search your library, then pick the song whose metadata you want to correct.",
    color = colors.mutedText(),
    style = AppTypography.caption,
  )
  // A null result means no search has finished yet, so nothing appears below the caption. A
  // non-null result with no tracks shows "No songs found." instead.
  val resultsValue = readResults(results)
  if (resultsValue != null) {
    SubDivider()
    if (resultsValue.tracks.isEmpty()) {
      Text(
        text = "No songs found.",
        color = colors.subtleText(),
        style = AppTypography.body,
      )
    } else {
      Text(
        text = "SONGS",
        color = colors.mutedText(),
        style = AppTypography.caption,
      )
      for (track in resultsValue.tracks) {
        // A song already in correctedTrackIds still responds to presses. Only its trailing marker
        // changes: a check in the success color instead of a chevron.
        val corrected = correctedTrackIds.contains(track.id)
        Row(
          modifier =
            Modifier.fillMaxWidth()
              .clip(RoundedCornerShape(AppShapes.cornerRadius()))
              .onPress { applyToTrack(onTrackSelected, track) }
              .padding(vertical = 4.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
        ) {
          // The weight pushes the marker to the row's trailing edge.
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            Text(
              text = track.title,
              color = colors.primaryText,
              style = AppTypography.body,
              maxLines = 1,
            )
            // A null or blank artist skips the second line entirely rather than leaving an empty
            // caption row.
            val shownArtist = track.artist?.takeIf { it.isNotBlank() }
            if (shownArtist != null) {
              Text(
                text = shownArtist,
                color = colors.subtleText(),
                style = AppTypography.caption,
                maxLines = 1,
              )
            }
          }
          Text(
            text = if (corrected) "✓" else "›",
            color = if (corrected) colors.success else colors.mutedText(),
            style = AppTypography.body,
          )
        }
      }
    }
  }
}
