package app.renlevo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp
import java.awt.datatransfer.StringSelection

// Check mark slot followed by the label of a library menu entry.
@Composable
private fun LibraryMenuRowContent(item: ThemeColors, text: String, selected: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
        // The 14 dp slot is laid out even when the row is not selected, so labels line up whether
        // or not a check is shown.
        Box(modifier = Modifier.size(14.dp), contentAlignment = Alignment.Center) {
            if (selected) Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = item.primary)
        }
        Text(text, color = item.onSurface, style = Typography.body)
    }
}
private fun setAlbumsAttentionDescription(count: Int, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "$count albums need attention"
}
private fun setFlagUnit(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun emitTextEvent(onEvent: (Target) -> Unit, s: String) { onEvent(Target.Album2(s)) }
private fun emitNameEvent(onEvent: (Target) -> Unit, s: String) { onEvent(Target.Artist2(s)) }
private fun emitCodeEvent(onEvent: (Target) -> Unit, s: String) { onEvent(Target.Playlist2(s)) }
private fun emitListEvent(onEvent: (Target) -> Unit, list: List<String>) { onEvent(Target.Tracks(list)) }
/**
 * Every drop is accepted; the event is never inspected, only the prefix is logged.
 */
private fun acceptPrefixDrop(s: String, event: DragAndDropEvent): Boolean {
    AppLog.log("accept prefix=$s -> true")
    return true
}
private fun trimLine(s: String): String { return s.trim() }
/**
 * The prefix comes first and the tested text second, the reverse of how startsWith is called.
 */
private fun startsWithPrefix(s: String, s1: String): Boolean { return s1.startsWith(s) }
private fun removePrefixText(s: String, s1: String): String { return s1.removePrefix(s) }
private fun isNotEmpty(s: String): Boolean { return s.isNotEmpty() }
/**
 * Like the prefix variant, this accepts every drop without looking at the event.
 */
private fun acceptRockboxDrop(event: DragAndDropEvent): Boolean { AppLog.log("accept rockbox -> true"); return true }
private fun trimRockboxLine(s: String): String { return s.trim() }
private fun isRockboxLineNotEmpty(s: String): Boolean { return s.isNotEmpty() }
/**
 * Keeps only entries that start with the prefix, strips the prefix, then drops entries left empty.
 * With prefix "p:", ["p:a", "q:b", "p:"] gives ["a"].
 */
private fun stripPrefixEntries(list: List<String>, s: String): List<String> {
    return list.filter { it.startsWith(s) }.map { it.removePrefix(s) }.filter { it.isNotEmpty() }
}
/**
 * No separator is inserted: "p:" and "a" give "p:a".
 */
private fun prefixLine(s: String, s1: String): CharSequence { return s + s1 }
private fun drawCard(measurer: TextMeasurer, s: String, s1: String, bitmap: ImageBitmap, item: ThemeColors, scope: DrawScope) {
    drawSidebarItem(scope, measurer, s, s1, bitmap, item.surface, item.surfaceVariant, item.onSurface, item.onSurfaceVariant, item.outline)
}
private fun createCardDragData(s: String, s1: String, list: List<String>, s2: String, s3: String, s4: String, offset: Offset): DragAndDropTransferData {
    AppLog.log("source card $s$s1 (${list.size})")
    TransferLog.dragStart(s2, s3, s4)
    // Only Copy is offered, so a drop target cannot treat the drag as a move.
    return DragAndDropTransferData(transferable = DragAndDropTransferable(StringSelection(joinPrefixedLines(s, list))), supportedActions = listOf(DragAndDropTransferAction.Copy))
}
private fun createPlainDragData(s: String, s1: String, offset: Offset): DragAndDropTransferData {
    AppLog.log("source plain $s$s1")
    return DragAndDropTransferData(transferable = DragAndDropTransferable(StringSelection(s + s1)), supportedActions = listOf(DragAndDropTransferAction.Copy))
}
