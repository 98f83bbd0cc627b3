/*
 * Shows a modal command palette: a dimmed full-window backdrop with a panel holding a search field
 * above a filtered list of commands. Typing updates the query state, the list is refiltered on
 * each recomposition, and an effect resets the selection to the top whenever the query changes.
 * Arrow keys move the selection with wraparound. Enter or a click on an enabled row calls
 * onDismiss and then onSelect with the item's value, while Escape or a press on the backdrop only
 * dismisses. The stored index is clamped before every use, so it stays valid until the reset
 * effect runs.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

@Composable
fun CommandPalette(list: List<CommandItem>, onSelect: (CommandValue) -> Unit, onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    val query = remember { mutableStateOf("") }
    val selectedIndex = remember { mutableStateOf(0) }
    val requester = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Reading the query here makes the composable recompose on each keystroke, so the filtered
    // list is rebuilt from the full list and the current text every time.
    val filtered = CommandFilter.filter(list, readQuery(query))
    // Keep the selection inside the filtered list
    val safeIndex = readSelectedIndex(selectedIndex).coerceIn(0, maxOf(filtered.size - 1, 0))

    // Keyed on the query text, so it runs after the first composition and again after each edit,
    // moving the highlight back to the first match.
    LaunchedEffect(readQuery(query)) {
        writeSelectedIndex(selectedIndex, 0)
    }

    // Re-runs whenever the clamped index changes, scrolling the list so the highlighted row is in
    // view. Any exception from the scroll is dropped.
    LaunchedEffect(safeIndex) {
        if (filtered.isNotEmpty()) {
            runCatching { listState.animateScrollToItem(safeIndex) }
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.5f))
        .onPress(onDismiss), contentAlignment = Alignment.TopCenter) {
        Column(modifier = Modifier
            .padding(top = 120.dp)
            .width(560.dp)
            .shadow(24.dp, RoundedCornerShape(AppShapes.panelRadius()))
            .clip(RoundedCornerShape(AppShapes.panelRadius()))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(AppShapes.panelRadius()))
            .onPress { noop() }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.Escape -> {
                        onDismiss()
                        true
                    }
                    Key.DirectionDown -> {
                        if (filtered.isNotEmpty()) {
                            // Wraps past the end. With 5 matches, Down from index 4 gives (4 + 1)
                            // % 5 = 0.
                            writeSelectedIndex(selectedIndex, (safeIndex + 1) % filtered.size)
                        }
                        // The arrow is consumed even with no matches, so the text field never
                        // receives it.
                        true
                    }
                    Key.DirectionUp -> {
                        if (filtered.isNotEmpty()) {
                            // Adding the size first keeps the operand non-negative. With 5
                            // matches, Up from 0 gives (0 - 1 + 5) % 5 = 4.
                            writeSelectedIndex(selectedIndex, (safeIndex - 1 + filtered.size) % filtered.size)
                        }
                        true
                    }
                    Key.Enter,
                    Key.NumPadEnter -> {
                        // Uses the clamped index, which matches the row drawn as selected.
                        activateItem(filtered, safeIndex, onDismiss, onSelect)
                        true
                    }
                    else -> false
                }
            }
            .padding(Dimens.panelPadding()), verticalArrangement = Arrangement.spacedBy(Dimens.spacing())) {
            Box(modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.fieldRadius()))
                .background(colors.elevated)
                .border(1.dp, colors.border, RoundedCornerShape(AppShapes.fieldRadius()))
                .padding(horizontal = Dimens.spacing(), vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn underneath the field in the same Box and only while the
                // query is empty.
                if (readQuery(query).isEmpty()) {
                    Text("Go to, or do", style = Typography.body, color = colors.muted)
                }

                val style = TextStyle(color = colors.text, fontSize = Typography.body.fontSize)
                BasicTextField(
                    value = query.value,
                    onValueChange = { value: String -> onQueryChanged(query, value) },
                    modifier = Modifier.fillMaxWidth().focusRequester(requester),
                    textStyle = style,
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accent),
                )
            }

            if (filtered.isEmpty()) {
                Text("No matches", modifier = Modifier.padding(horizontal = Dimens.spacing(), vertical = Dimens.spacing()), color = colors.muted, style = Typography.body)
            } else {
                Box(modifier = Modifier
                    .fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    LazyColumn(modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp), state = listState) {
                        buildCommandList(filtered, safeIndex, onDismiss, onSelect, this)
                    }
                    // Laid over the list at the list's own size and given the same scroll state.
                    Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
                        ScrollableContainer(listState)
                    }
                }
            }
        }
    }

    // Runs once after the first composition, when the requester is attached to the text field.
    // runCatching keeps a failed focus request from propagating.
    LaunchedEffect(Unit) {
        runCatching { requester.requestFocus() }
    }
}

@Composable
private fun CommandRow(item: CommandItem, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    val source = remember { MutableInteractionSource() }
    val hovered = source.collectIsHoveredAsState()
    // Selection wins over hover. With neither, the row has no background.
    val background = if (selected) colors.border else if (isHovered(hovered)) colors.hover else Color.Transparent

    Row(modifier = Modifier
        .fillMaxWidth()
        .alpha(if (item.enabled()) 1.0f else 0.4f)
        .clip(RoundedCornerShape(AppShapes.fieldRadius()))
        .background(background)
        .hoverable(source)
        .onPress(onClick)
        .padding(horizontal = Dimens.spacing(), vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing())) {
        Text(item.label(), modifier = Modifier.weight(1.0f), color = colors.text, style = Typography.body, overflow = TextOverflow.Ellipsis, maxLines = 1)
        item.shortcut()?.let { shortcut ->
            Text(shortcut, color = colors.muted, style = Typography.hint())
        }
    }
}

private fun readQuery(state: MutableState<String>): String = state.value
private fun updateQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readSelectedIndex(state: MutableState<Int>): Int = state.value
private fun writeSelectedIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

/**
 * Returns without effect when the index is out of range, which covers an empty list, or when the
 * item is disabled. Otherwise the palette is dismissed before the selection callback runs.
 */
private fun activateItem(list: List<CommandItem>, index: Int, onDismiss: () -> Unit, onSelect: (CommandValue) -> Unit) {
    val item = list.getOrNull(index) ?: return
    if (!item.enabled()) return
    onDismiss()
    onSelect(item.value())
}

private fun noop() = Unit

private fun onQueryChanged(state: MutableState<String>, value: String) {
    updateQuery(state, value)
}

/**
 * Labels serve as the LazyColumn item keys, so labels within one filtered list must be distinct;
 * LazyColumn rejects duplicate keys.
 */
private fun commandId(item: CommandItem): Any = item.label()

private fun isHovered(state: State<Boolean>): Boolean = state.value

private fun buildCommandList(
    list: List<CommandItem>,
    selectedIndex: Int,
    onDismiss: () -> Unit,
    onSelect: (CommandValue) -> Unit,
    scope: LazyListScope,
) {
    // Emits one row per filtered item. Each row resolves its item by index against the list passed
    // in for this composition.
    scope.items(list.size, key = { idx -> commandId(list[idx]) }) { idx ->
        val item = list[idx]
        // Selection is tested by reference against the item at the clamped index. Here that is the
        // item at the same index, unless the same instance appears twice in the list.
        CommandRow(item, selected = list.getOrNull(selectedIndex) === item) {
            // Repeats activateItem's rule for clicks: a disabled row does nothing, and an enabled
            // one dismisses first, then reports its value.
            if (item.enabled()) {
                onDismiss()
                onSelect(item.value())
            }
        }
    }
}
