/*
 * Renders one row of a lazy list of review items by position: it reads the item at index, may draw
 * a group header above it, then passes the item and a remembered selection toggle to renderPanel.
 * The list, UI state, colors and view model are fixed at construction, so changed data needs a new
 * instance, and index must lie within items.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.librarydoctor.LibraryDoctor.LibraryDoctorUiState
import app.renlevo.desktop.librarydoctor.LibraryDoctor.ReviewItem
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.Typography

class DoctorIndexedItemContent(
    private val items: List<ReviewItem>,
    private val uiState: LibraryDoctorUiState,
    private val colors: ThemeColors,
    private val viewModel: LibraryDoctorViewModel,
) {
    @Composable
    fun renderIndexedItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item: ReviewItem = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.spacing)) {
            val groupKey: String? = item.groupKey()
            // A group header is shown when the key differs from the previous item's key.
            if (
                uiState.grouped &&
                groupKey != null &&
                (index == 0 || uiState.items[index - 1].groupKey() != groupKey)
            ) {
                // The header appears only when grouping is on and the item has a non-null key. For
                // example, index 0 with key A gets a header with no top gap, and index 3 with key
                // A after key B at index 2 gets one with a top gap of Spacing.spacing.
                Text(
                    text = groupKey,
                    modifier = Modifier.padding(top = if (index == 0) 0.dp else Spacing.spacing),
                    color = colors.primaryText,
                    style = Typography.headerStyle(),
                )
            }
            // Keyed on both view model and item, so the same toggle object is kept across
            // recompositions until either of them changes.
            val onSelectionChange = remember(viewModel, item) { ItemSelectionToggle(viewModel, item) }
            renderPanel(
                item = item,
                onSelectionChange = onSelectionChange,
            )
        }
    }
}
