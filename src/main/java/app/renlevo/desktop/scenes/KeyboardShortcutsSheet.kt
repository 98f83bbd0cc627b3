/*
 * Shows a modal overlay that lists the app's keyboard shortcuts by group, over a half-transparent
 * black backdrop. The backdrop Box is given focus once, so its preview key handler can close the
 * sheet on Escape. The backdrop's onPress and the Done button both call onDismiss. The centred
 * sheet holds a scrolling list built from KeyboardShortcuts.groupedEntries, with a header per
 * group and then one label-and-chord row per entry, above a fixed footer. The sheet only leaves
 * the screen through onDismiss, so the caller owns whether it is shown.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.KeyboardShortcuts
import app.renlevo.desktop.onPress

@Composable
public fun KeyboardShortcutsSheet(onDismiss: () -> Unit) {
    val colors = app.renlevo.desktop.AppTheme.colors
    // remember keeps one FocusRequester across recompositions, so the requester attached to the
    // Box is the same one the effect asks for focus.
    val focusRequester = remember { FocusRequester() }
    // Focus the overlay so Escape reaches onPreviewKeyEvent.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // focusRequester sits before focusable in the chain so that the request targets this focusable
    // node and its key handler.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    onDismiss()
                    true
                } else {
                    false
                }
            }.onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        val shape = RoundedCornerShape(app.renlevo.desktop.Shapes.sheetRadius())
        // Width is fixed at 560dp and height is 82% of the overlay, so a 1000dp tall window gives
        // an 820dp sheet. The shadow is applied before clip so it is drawn outside the clipped
        // rounded shape, and the border is drawn over the background. This column's onPress gets
        // an empty handler, while the backdrop's gets onDismiss.
        Column(
            modifier = Modifier
                .width(560.dp)
                .fillMaxHeight(0.82f)
                .shadow(24.dp, shape)
                .clip(shape)
                .background(colors.surfaceColor())
                .border(1.dp, colors.borderColor(), shape)
                .onPress { }
                ,
        ) {
            // weight(1f) gives the list all the height left after the footer row, so the list
            // scrolls and the Done button stays in view.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(app.renlevo.desktop.Spacing.Dimens.pagePadding),
                verticalArrangement = Arrangement.spacedBy(app.renlevo.desktop.Spacing.Dimens.spacing()),
            ) {
                item {
                    Text(
                        text = "Keyboard Shortcuts",
                        color = colors.primaryTextColor(),
                        style = app.renlevo.desktop.Typography.titleLarge,
                    )
                }
                item {
                    Text(
                        text = "Every shortcut in the menu bar, in one list.",
                        color = colors.secondaryTextColor(),
                        style = app.renlevo.desktop.Typography.bodyMedium,
                    )
                }
                // Each group adds one header item followed by its entries, in the order that
                // groupedEntries yields them.
                KeyboardShortcuts.groupedEntries.forEach { (group, entries) ->
                    item(key = "group-${group.name}") {
                        Text(
                            text = group.title,
                            color = colors.accentTextColor(),
                            style = app.renlevo.desktop.Typography.bodyMedium,
                            modifier = Modifier.padding(top = app.renlevo.desktop.Spacing.Dimens.spacing()),
                        )
                    }
                    // Lazy list keys must be unique, so two entries with the same label in one
                    // group would collide. The key combines the group name and the label for this
                    // reason. contentType is null for every row.
                    items(count = entries.size, key = { index -> "${group.name}-${entries[index].label}" }, contentType = { null }) { index ->
                        val entry = entries[index]
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                            horizontalArrangement = Arrangement.spacedBy(app.renlevo.desktop.Spacing.Dimens.spacing()),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = entry.label,
                                modifier = Modifier.weight(1f),
                                color = colors.primaryTextColor(),
                                style = app.renlevo.desktop.Typography.bodyLarge,
                            )
                            Text(
                                text = entry.chord,
                                color = colors.secondaryTextColor(),
                                style = app.renlevo.desktop.Typography.bodyMedium,
                            )
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(app.renlevo.desktop.Spacing.Dimens.pagePadding),
                horizontalArrangement = Arrangement.End,
            ) {
                // Done gives the same result as Escape or a press on the backdrop: it calls
                // onDismiss.
                Button("Done", ButtonStyle.PRIMARY, onClick = onDismiss)
            }
        }
    }
}
