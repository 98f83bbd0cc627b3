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
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.onPress

// A picker row: a label, the selected value with a drop-down arrow, and a menu of options.
// The menu only opens while the row is enabled.
@Composable
private fun <T> SubPickerRow(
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
