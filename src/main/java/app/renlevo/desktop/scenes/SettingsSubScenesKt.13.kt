package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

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
