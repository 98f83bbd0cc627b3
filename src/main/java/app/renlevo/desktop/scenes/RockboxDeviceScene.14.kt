/*
 * Renders a directory list for a device scene and exposes thin state helpers. addDirectoryItems
 * adds one lazy-list item per File, and each item draws directoryEntryRow, which holds the shared
 * currentDirectory state only to pass it to navigateTo when a directory name is pressed. A press
 * on Delete passes onDeleteRequest and the entry to notifyFileSelected. The remaining top-level
 * functions each pass a MutableState, plus a value for the setters, straight on to one other
 * function.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.LibraryContents
import app.renlevo.desktop.rockbox.SyncProgress
import java.io.File

// One row of the directory browser: type marker, name (clickable for directories) and a delete action.
@Composable
private fun directoryEntryRow(
    entry: File,
    colors: ThemeColors,
    onDeleteRequest: (File, Any?, Any?) -> Unit,
    currentDirectory: MutableState<File>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The marker text and its colour both come from entry.isDirectory, so a directory shows
        // "[dir]" in the directory colour and anything else shows "[file]" in the file colour.
        Text(
            text = if (entry.isDirectory) "[dir]" else "[file]",
            color = if (entry.isDirectory) colors.directoryColor() else colors.fileColor(),
            style = Typography.labelStyle()
        )
        Box(modifier = Modifier.size(Spacing.unitSize()))
        // weight(1f) gives the name all width left over after the marker, spacer and Delete label,
        // so Delete stays at the row's end and a long name is cut to one line with an ellipsis.
        Text(
            text = entry.name,
            modifier = Modifier
                .weight(1f)
                .let {
                    // Only directories get the press handler; for files the modifier is returned
                    // unchanged, so pressing a file name does nothing.
                    if (entry.isDirectory) it.onPress { navigateTo(entry, currentDirectory) } else it
                },
            color = colors.textColor(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = Typography.bodyStyle()
        )
        // Padding comes after clip in the modifier chain, so the padded label area lies inside the
        // rounded clip.
        Text(
            text = "Delete",
            modifier = Modifier
                .clip(RoundedCornerShape(Shapes.cornerRadius()))
                .onPress { notifyFileSelected(onDeleteRequest, entry) }
                .padding(horizontal = Spacing.unitSize(), vertical = 2.dp),
            color = colors.deleteColor(),
            style = Typography.labelStyle()
        )
    }
}

private fun addDirectoryItems(
    entries: List<File>,
    colors: ThemeColors,
    onDeleteRequest: (File, Any?, Any?) -> Unit,
    currentDirectory: MutableState<File>,
    scope: LazyListScope
) {
    // Items are keyed only by index, so an empty list adds no rows.
    scope.items(entries.size) { index ->
        directoryEntryRow(entries[index], colors, onDeleteRequest, currentDirectory)
    }
}

/**
 * Each function from here down forwards its arguments unchanged to one other function, and
 * isFlagSet returns that function's result.
 */
fun updateFlag(x: MutableState<Boolean>, v: Boolean) {
    setFlagValue(x, v)
}

fun setRockboxSettings(state: MutableState<SyncProgress>, s: SyncProgress) {
    setSyncTarget(state, s)
}

fun setRockboxStatus(state: MutableState<LibraryContents>, d: LibraryContents) {
    setDevice(state, d)
}

fun isFlagSet(x: MutableState<Boolean>): Boolean {
    return getFlagTwo(x)
}

fun setFlag(x: MutableState<Boolean>, v: Boolean) {
    setFlagTwo(x, v)
}

fun setPendingAction(state: MutableState<SettingsSection>, section: SettingsSection) {
    setDaState(state, section)
}

fun setCurrentPath(state: MutableState<String>, t: String) {
    setTitle(state, t)
}
