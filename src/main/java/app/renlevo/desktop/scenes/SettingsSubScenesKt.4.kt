package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.onPress
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

@Composable
private fun SubStepper(selected: Int, range: IntRange, onSelect: (Int) -> Unit) {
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
    subCard("Image cache") {
        ImageCacheContent(state, state1)
    }
    subCard("Metadata cache") {
        MetadataCacheContent(q1, state2, state1)
    }
    subCard("Dangerous") {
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
    drawSubRow("Cached images", stats.first.toString())
    drawSubRow("Disk usage", Formatters.formatBytes(stats.second))
    // Only records "images" in the shared filter; nothing is deleted here.
    destructiveTextButton("Clear image cache") { selectImages(state1) }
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
            drawSubRow(cacheLabel(key), intValue.toString())
        }
    }
    // Shown even when the map is empty, so the clear choice stays reachable.
    destructiveTextButton("Clear metadata cache") { selectMetadata(state1) }
}

private fun selectAll(state: MutableState<String?>) {
    setFilter(state, "all")
}

@Composable
private fun DangerZoneContent(q1: ThemeColors, state: MutableState<String?>) {
    destructiveTextButton("Clear all caches") { selectAll(state) }
    Text(
        text = "Clearing caches frees space; album art and library data re-download on demand. Your downloaded music is not affected.",
        color = q1.secondaryText(),
        style = Typography.bodyMedium
    )
}
