/*
 * Renders a fixed-height, bordered, scrollable checklist of scopes, each given as an id and label
 * pair. Clicking a row or its checkbox reports the id through onToggle. Checked state is read from
 * the caller's selected set, so the caller owns the selection. One list state is shared by the
 * list and the ScrollableContainer drawn over it in the same Box.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme

private val audioFormats =
    listOf("mp3", "m4a", "flac", "ogg", "opus", "wav", "aac", "wma", "ape")
private val bitrates = listOf(64, 96, 128, 160, 192, 256, 320)
/**
 * A fixed height bounds the list, so it scrolls inside its own box instead of growing with the
 * number of scopes.
 */
private val scopePickListHeight = 114.dp

@Composable
fun RockboxScopePickList(
    scopes: List<Pair<String, String>>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Passing this one remembered state to both the LazyColumn and ScrollableContainer gives them
    // a shared scroll position.
    val listState = rememberLazyListState()
    Box(modifier.fillMaxWidth().height(scopePickListHeight)) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, colors.border, RoundedCornerShape(8.dp)),
            state = listState,
        ) {
            // first is the id used for selection and test tags. second is the visible label, cut
            // to one line with an ellipsis.
            items(scopes) { scope ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onToggle(scope.first) }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("rockbox-scope-${scope.first}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both this checkbox and the row click call onToggle with the same id. The box
                    // changes only once the caller updates selected.
                    Checkbox(checked = scope.first in selected, onCheckedChange = { onToggle(scope.first) })
                    Text(scope.second, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Placed after the list in the Box, so it is drawn on top of the list.
        ScrollableContainer(listState, Modifier.testTag("rockbox-scope-pick-scrollbar"))
    }
}
