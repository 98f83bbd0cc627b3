package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import app.renlevo.desktop.pressable
import app.renlevo.desktop.rockbox.MusicLibrary
import java.io.File

/** Adds one row per item: title and subtitle on the left, a "Delete" action on the right. */
private fun LazyListScope.addDeviceRows(
    items: List<ListItem2>,
    colors: ThemeColors,
    onItemAction: (File, String, Boolean) -> Unit,
) {
    items(items.size) { index ->
        val item = items[index]
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width not used by Delete, so long titles
            // ellipsize instead of pushing Delete off the row.
            Column(
                Modifier.weight(1f)
                    .let { m -> item.e()?.let { m.pressable(it) } ?: m },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.a(),
                    color = colors.textPrimary,
                    style = Typography.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = item.b(),
                    color = colors.textTertiary,
                    style = Typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = "Delete",
                color = colors.error,
                style = Typography.caption,
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.small))
                    .pressable { invokeRowAction(onItemAction, item) }
                    .padding(horizontal = Spacing.small, vertical = 2.dp),
            )
        }
    }
}

/** Returns the directory the picker is currently showing. */
private fun MutableState<File>.getDirectory(): File = value

/** Sets the directory the picker is currently showing. */
private fun MutableState<File>.setDirectory(f: File) { value = f }

private fun navigateUp(musicLibrary: MusicLibrary, directory: MutableState<File>) {
    val parent = directory.getDirectory().parentFile
    // parentFile is null at a filesystem root or for a path without a parent; the picker then goes
    // to musicLibrary.root instead of staying put.
    directory.setDirectory(parent ?: musicLibrary.root)
}

private fun navigateTo(file: File, directory: MutableState<File>) {
    directory.setDirectory(file)
}

private fun notifyFileSelected(
    onFileSelected: (File, String, Boolean) -> Unit,
    file: File,
) {
    // isDirectory is read at call time and is false for a path that no longer exists.
    onFileSelected(file, file.name, file.isDirectory)
}
