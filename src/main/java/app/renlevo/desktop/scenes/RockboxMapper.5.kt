/*
 * Builds Compose picker pieces: a dropdown list in which the chosen item is drawn in the accent
 * colour, and lazy-list checkbox rows keyed by string. Each menu's open flag lives in a
 * MutableState<Boolean> owned by the caller, which the flag helpers read and write. Click handlers
 * are wrapped in remember, keyed on the callback and the item, so recomposition reuses the same
 * lambda while those inputs stay unchanged.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.clickableItem
import app.renlevo.desktop.rockbox.RockboxPlaylistSink

internal object RockboxMapper {
    private val audioFormats: List<String?>

    private val bitrates: List<Int?>

    private val panelSpacing: Dp

    /**
     * Writing the flag through MutableState makes Compose recompose whatever reads it, which is
     * how the menu shows or hides.
     */
    private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

    private fun setFlag(
        state: MutableState<Boolean>,
        value: Boolean,
    ) {
        state.value = value
    }

    private fun enableFlag(state: MutableState<Boolean>) = setFlag(state, true)

    private fun disableFlag(state: MutableState<Boolean>) = setFlag(state, false)

    private fun onPickerItemClick(
        onSelect: (Any?) -> Unit,
        o: Any?,
        state: MutableState<Boolean>,
    ) {
        // The flag is cleared before onSelect runs, so a callback that reopens the menu by setting
        // the flag to true is not overwritten afterwards.
        setFlag(state, false)
        onSelect(o)
    }

    @Composable
    private fun pickerRowLabel(
        label: (Any?) -> String,
        item: Any?,
        selected: Any?,
        colors: ThemeColors,
    ) {
        // The highlight uses equality, so a null item matches a null selection. For example, with
        // items [null, "mp3"] and selected null, the first entry is drawn in the accent colour.
        Text(
            label(item),
            color = if (item == selected) colors.accent else colors.textPrimary,
            style = AppTypography.body,
        )
    }

    /** Menu entries of a picker row; choosing one closes the menu and reports the item. */
    @Composable
    private fun ColumnScope.pickerMenuItems(
        items: List<Any?>,
        onSelect: (Any?) -> Unit,
        label: (Any?) -> String,
        selected: Any?,
        colors: ThemeColors,
        expanded: MutableState<Boolean>,
    ) {
        // Each entry's click lambda is remembered by its position in the loop and rebuilt only
        // when onSelect or the item changes; an empty list shows no entries.
        items.forEach { item ->
            DropdownMenuItem(
                text = { pickerRowLabel(label, item, selected, colors) },
                onClick = remember(onSelect, item) { { onPickerItemClick(onSelect, item, expanded) } },
            )
        }
    }

    /**
     * A checkbox change forwards only the key, just like a row click, so onToggle gets the same
     * call from both paths and must work out the new state itself.
     */
    private fun onSelectChecked(
        onSelect: (String) -> Unit,
        key: String,
        checked: Boolean,
    ) {
        onSelect(key)
    }
    private fun onSelect(
        onSelect: (String) -> Unit,
        key: String,
    ) {
        onSelect(key)
    }

    /** One checkbox row per (key, label) pair; clicking the row or its box toggles the key. */
    private fun LazyListScope.scopePickItems(
        pairs: List<Pair<String, String>>,
        onToggle: (String) -> Unit,
        selected: Set<String>,
        colors: ThemeColors,
    ) {
        // Rows are keyed by the pair's first element, and the lazy list does not accept a key used
        // twice, so keys in pairs must be unique.
        items(pairs.size, key = { pairs[it].first }) { index ->
            val (key, label) = pairs[index]
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickableItem(remember(onToggle, key) { { onSelect(onToggle, key) } })
                    .padding(horizontal = Dimens.rowPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The box shows membership in selected, so its tick changes only after the caller
                // passes in an updated set.
                Checkbox(
                    checked = key in selected,
                    onCheckedChange = remember(onToggle, key) {
                        { checked: Boolean -> onSelectChecked(onToggle, key, checked) }
                    },
                    colors = CheckboxDefaults.colors(checkedColor = colors.accent),
                )
                // Long labels are cut to one line with an ellipsis, so every row keeps the same
                // height.
                Text(
                    label,
                    color = colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.body,
                )
            }
        }
    }

}
