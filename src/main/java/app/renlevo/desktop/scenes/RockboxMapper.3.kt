package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

// This excerpt shows part of the RockboxMapper object: the picker row used by the Rockbox sync
// view, a labelled box that shows the current choice and opens a dropdown of options.
// Members used here and declared elsewhere in the object:
//   fun readFlag(state: MutableState<Boolean>): Boolean
//   fun enableFlag(state: MutableState<Boolean>): Unit
//   fun disableFlag(state: MutableState<Boolean>): Unit
//   fun <T> pickerDropdownMenu(options: List<T>, onSelect: (T) -> Unit, labelOf: (T) -> String, selected: T, colors: ThemeColors, state: MutableState<Boolean>, scope: ColumnScope)
object RockboxMapper {
    private val audioFormats: List<String>

    /** One picker: a labelled box showing the current [selected] option and opening a dropdown. */
    @JvmStatic
    @Composable
    fun <T> RockboxPickerRow(
        label: String,
        options: List<T>,
        selected: T,
        labelOf: (T) -> String,
        onSelect: (T) -> Unit,
    ) {
        val colors = AppTheme.colors
        // Open/closed flag for this row's menu, kept across recompositions and starting closed.
        val state = remember { mutableStateOf(false) }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = colors.onSurface, style = Typography.bodyLarge)
            // The weighted spacer pushes the picker box to the row's right edge.
            Spacer(Modifier.weight(1f))
            // The Box wraps both the trigger row and the menu because DropdownMenu positions
            // itself against its parent, so the menu opens at the trigger.
            Box(contentAlignment = Alignment.TopStart) {
                // Clip comes before background so the fill takes the rounded shape. onPress sits
                // before padding, so a press anywhere in the padded area opens the menu.
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(Shapes.medium)).background(colors.surface).onPress { enableFlag(state) }
                        .padding(horizontal = Spacing.itemPadding, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.itemSpacing), verticalAlignment = Alignment.CenterVertically,
                ) { Text(labelOf(selected), color = colors.onSurface, style = Typography.bodyLarge); Text("▾", color = colors.onSurfaceVariant, style = Typography.labelLarge) }
                // The menu shows only while the flag is set, and dismissing it clears the flag.
                // The same state goes to the menu items.
                DropdownMenu(expanded = readFlag(state), onDismissRequest = { disableFlag(state) }) { pickerDropdownMenu(options, onSelect, labelOf, selected, colors, state, this) }
            }
        }
    }
}
