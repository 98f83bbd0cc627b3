/*
 * Builds popup menus from lists of MenuItem, opened either by a secondary press on a content area
 * or by a press on a button. contextMenuArea and MenuButton keep the open menu's items in local
 * state: a press fills it by calling the items lambda, and onDismiss clears it. MenuPopup then
 * shows that list at the cursor. At each level the list goes through cleanItems before MenuRow
 * draws each entry by its kind, and a submenu row opens its own popup that repeats the same path.
 * The root onDismiss is passed down to every level, so choosing a toggle or choice item at any
 * depth closes the whole menu. buildRatingItems supplies ready-made star-rating choices.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.rememberCursorPositionProvider
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

// Drops leading and repeated dividers, then trailing dividers and headers.
internal fun cleanItems(items: List<MenuItem>): List<MenuItem> = buildList {
    for (item in items) {
        // Example: [Divider, Header, Divider, Divider, Item, Divider] becomes [Header, Divider,
        // Item, Divider] after this loop. A divider right after a header is kept, and an empty
        // input yields an empty list.
        if (item is MenuItem.Divider && (isEmpty() || last() is MenuItem.Divider)) continue
        add(item)
    }
    // This loop strips dividers and headers alike, so [Item, Header, Divider] ends as [Item] and
    // the earlier example ends as [Header, Divider, Item].
    while (isNotEmpty() && (last() is MenuItem.Divider || last() is MenuItem.Header)) removeAt(size - 1)
}

/**
 * Wraps content so that a secondary-button press opens a context menu. The items are built only at
 * that moment. While enabled is false, presses are ignored.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun contextMenuArea(
    items: () -> List<MenuItem>,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // Items of the currently open context menu, or null when closed.
    var menuItems by remember { mutableStateOf<List<MenuItem>?>(null) }
    // pointerInput(Unit) starts its coroutine once and never restarts it, so the loop reads these
    // holders to see the latest items lambda and enabled flag instead of the ones captured at
    // first composition.
    val currentItems = rememberUpdatedState(items)
    val currentEnabled = rememberUpdatedState(enabled)

    Box(
        modifier = Modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only the Press event of the secondary button matters here. Moves and
                    // releases pass through untouched, and a new press while a menu is open
                    // replaces its items.
                    if (currentEnabled.value && event.type == PointerEventType.Press && event.button == PointerButton.Secondary) {
                        menuItems = currentItems.value()
                        // Consuming the changes marks this press as handled for other pointer
                        // handlers that look at consumption.
                        event.changes.forEach { it.consume() }
                    }
                }
            }
        },
        contentAlignment = Alignment.TopStart
    ) {
        content()

        // The popup exists only while the list is non-null. Dismissal sets it back to null, which
        // removes the popup from composition.
        menuItems?.let { materialised ->
            MenuPopup(
                items = materialised,
                onDismiss = { menuItems = null },
                focusable = enabled
            )
        }
    }
}

@Composable
fun MenuButton(
    items: () -> List<MenuItem>,
    content: @Composable () -> Unit
) {
    // This is null while closed. It holds the list produced by the most recent press.
    var menuItems by remember { mutableStateOf<List<MenuItem>?>(null) }

    // items() runs on each press, so the menu reflects the state at press time. This popup keeps
    // the default focusable = true.
    Box(
        modifier = Modifier.onPress { menuItems = items() },
        contentAlignment = Alignment.TopStart
    ) {
        content()

        menuItems?.let { materialised ->
            MenuPopup(
                items = materialised,
                onDismiss = { menuItems = null }
            )
        }
    }
}

@Composable
internal fun MenuPopup(items: List<MenuItem>, onDismiss: () -> Unit, focusable: Boolean = true) {
    // rememberCursorPositionProvider places the popup at the pointer position, and
    // onDismissRequest forwards the popup's own dismissal to the caller.
    Popup(
        popupPositionProvider = rememberCursorPositionProvider(),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = focusable)
    ) {
        menuPopupSurface(items, onDismiss)
    }
}

/**
 * width is only a minimum. IntrinsicSize.Max sizes the column to its widest row, so rows that fill
 * the width all share that width.
 */
@Composable
private fun MenuPanel(
    width: Dp = 180.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(Shapes.medium)
    Column(
        modifier = Modifier
            .shadow(8.dp, shape)
            .clip(shape)
            .background(colors.surface)
            .background(colors.background)
            .border(1.dp, colors.border, shape)
            .width(IntrinsicSize.Max)
            .widthIn(min = width)
            .padding(vertical = Spacing.vertical()),
        content = content
    )
}

@Composable
private fun menuPopupSurface(items: List<MenuItem>, onDismiss: () -> Unit) {
    menuPopupBody(items, onDismiss)
}

@Composable
private fun menuPopupBody(items: List<MenuItem>, onDismiss: () -> Unit) {
    MenuPanel {
        populateMenuColumn(items, onDismiss)
    }
}

@Composable
private fun ColumnScope.populateMenuColumn(items: List<MenuItem>, onDismiss: () -> Unit) {
    // Every top-level list is cleaned before rendering, so callers may build lists with stray
    // dividers or headers that have nothing under them.
    cleanItems(items).forEach { item ->
        MenuRow(item, onDismiss)
    }
}

@Composable
private fun menuRowSurface(item: MenuItem.SubmenuItem, onDismiss: () -> Unit) {
    // Submenus use a minimum width of 0.dp, so their width comes from their rows alone.
    MenuPanel(width = 0.dp) {
        populateSubmenu(item, onDismiss)
    }
}

@Composable
private fun ColumnScope.populateSubmenu(item: MenuItem.SubmenuItem, onDismiss: () -> Unit) {
    // The sub-items are cleaned the same way as a top-level list, and each one gets the root
    // onDismiss.
    cleanItems(item.subItems).forEach { subItem ->
        MenuRow(subItem, onDismiss)
    }
}

@Composable
private fun MenuRow(item: MenuItem, onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    when (item) {
        is MenuItem.ToggleItem -> {
            // A disabled toggle has no press handler and uses the disabled text color. An enabled
            // one runs onClick first and then closes the menu.
            Text(
                text = item.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (item.enabled) Modifier.onPress { item.onClick(); onDismiss() } else Modifier)
                    .padding(horizontal = Spacing.horizontal(), vertical = Spacing.vertical()),
                color = if (item.enabled) colors.primary else colors.textDisabled,
                style = Typography.body
            )
        }
        is MenuItem.ChoiceItem -> {
            // Choice rows do not check any enabled flag, so a press always runs onClick and then
            // dismisses the menu.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .onPress { item.onClick(); onDismiss() }
                    .padding(horizontal = Spacing.horizontal(), vertical = Spacing.vertical()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fixed 16.dp box keeps its space even when the item is unselected, so the
                // labels of all choices line up.
                Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                    if (item.selected) {
                        Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = colors.primary)
                    }
                }
                Spacer(Modifier.width(Spacing.small))
                Text(
                    text = item.label,
                    color = colors.primary,
                    style = Typography.body
                )
                Spacer(Modifier.weight(1f))
            }
        }
        is MenuItem.Divider -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.small, vertical = Spacing.vertical())
                    .height(1.dp)
                    .background(colors.border)
            )
        }
        is MenuItem.Header -> {
            // Headers have no press handler. They are only captions above the rows that follow
            // them.
            Text(
                text = item.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = Spacing.horizontal(),
                        top = Spacing.small,
                        end = Spacing.horizontal(),
                        bottom = Spacing.vertical()
                    ),
                color = colors.onSurface,
                style = Typography.caption
            )
        }
        is MenuItem.SubmenuItem -> {
            // Each submenu row keeps its own expanded flag, remembered at this row's place in the
            // composition.
            var expanded by remember { mutableStateOf(false) }
            // The submenu popup is anchored to this box.
            Box {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onPress { expanded = !expanded }
                        .padding(horizontal = Spacing.horizontal(), vertical = Spacing.vertical()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = item.label,
                        color = colors.primary,
                        style = Typography.body
                    )
                    // The fixed spacer keeps a minimum gap between the label and the arrow. The
                    // weighted spacer pushes the arrow to the row's end.
                    Spacer(Modifier.width(Spacing.medium))
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        null,
                        Modifier.size(16.dp),
                        tint = colors.onSurface
                    )
                }

                if (expanded) {
                    // RightOfAnchorPositioner places this popup relative to the enclosing Box.
                    // Dismissing it only collapses this submenu, while choosing an item inside
                    // still calls the root onDismiss.
                    Popup(
                        popupPositionProvider = RightOfAnchorPositioner,
                        onDismissRequest = { expanded = false }
                    ) {
                        menuRowSurface(item, onDismiss)
                    }
                }
            }
        }
    }
}

/**
 * Returns six choices in order from 5 down to 0. For rating = 3 the entry "3 stars" is selected, r
 * = 1 reads "1 star" and r = 0 reads "0 stars". A rating outside 0..5 selects none of them, and
 * each onClick passes its own r to onSelect.
 */
internal fun buildRatingItems(
    rating: Int,
    onSelect: (Int) -> Unit
): List<MenuItem> = (5 downTo 0).map { r ->
    MenuItem.ChoiceItem(
        label = if (r == 1) "1 star" else "$r stars",
        selected = r == rating,
        onClick = { onSelect(r) }
    )
}
