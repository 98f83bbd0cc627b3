package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.Downloads.DownloadItem
import app.renlevo.desktop.onPress

/**
 * The history section of the download panel: a "History" header with a
 * "Clear" action, followed by one row per item.
 *
 * `selected` holds an item id and a value that is passed only to the row of
 * the item with that id.
 */
@Composable
private fun HistorySection(
    items: List<DownloadItem>,
    selected: Pair<String, String>?,
    artwork: @Composable (cover: String?, modifier: Modifier) -> Unit,
    onClear: () -> Unit,
    onSelect: (DownloadItem) -> Unit,
) {
    val t = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Weight 1 makes the title fill the leftover width, which pushes "Clear" to the row's
            // end.
            Text(
                "History",
                color = t.textSecondary,
                style = Typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            Text(
                "Clear",
                color = t.accent,
                style = Typography.labelLarge,
                modifier = Modifier.onPress(onClear),
            )
        }
        // Computed once here and shared by every row instead of per item.
        val rail = railColor()
        // Only the row whose id equals the first value of selected gets its second value. Every
        // other row gets null, as do all rows when selected is null. An empty list leaves just the
        // header.
        items.forEach { item ->
            SelectionItem(item, selected?.takeIf { it.first == item.id }?.second, artwork, rail) { onSelect(item) }
        }
    }
}
