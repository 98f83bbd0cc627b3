package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.MusicLibrary
import java.io.File

@Composable
private fun browseDirectories(library: MusicLibrary, onFileSelected: (File, String, Boolean) -> Unit) {
    val colors = AppTheme.colors
    // Keyed on library, so a different library restarts browsing at its root.
    val current = remember(library) { mutableStateOf(library.root) }

    // Directories first, then regular files, each sorted by lower-cased name; macOS "._" metadata files are hidden
    val entries = remember(current.value) {
        // listFiles returns null when the path cannot be listed, so orEmpty turns that into an
        // empty list instead of a crash.
        val visible = current.value.listFiles()
            ?.filterNot { it.name.startsWith("._") }
            .orEmpty()
        // Entries that are neither a directory nor a regular file pass neither filter and are not
        // shown.
        visible.filter { it.isDirectory }.sortedBy { it.name.lowercase() } +
            visible.filter { it.isFile }.sortedBy { it.name.lowercase() }
    }

    val rootPath = library.root.absolutePath
    val currentPath = current.value.absolutePath
    // Compared as absolute path strings; at the root the Up control gets no press handler and is
    // drawn greyed.
    val isRoot = currentPath == rootPath

    Column(Modifier.fillMaxSize()) {
        // Breadcrumb / up navigation
        Row(Modifier.padding(horizontal = Spacing.large, vertical = Spacing.small), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Up",
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.cornerSmall))
                    .let { if (isRoot) it else it.onPress { current.value = current.value.parentFile ?: library.root } }
                    .padding(horizontal = Spacing.small, vertical = 4.dp),
                color = if (isRoot) colors.textSecondary else colors.accent,
                style = Typography.label
            )
            Box(Modifier.size(Spacing.small))
            // Shows the path below the root, e.g. root "/music" and current "/music/Rock" give
            // "/Rock"; at the root the empty remainder shows as "/".
            val relPath = currentPath.removePrefix(rootPath).ifEmpty { "/" }
            Text(text = relPath, color = colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Typography.caption)
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = Spacing.large, vertical = Spacing.medium)
        ) {
            addDirectoryItems(entries, colors, onFileSelected, current, this)
        }
    }
}

private fun LazyListScope.addDirectoryItems(
    entries: List<File>,
    colors: ThemeColors,
    onFileSelected: (File, String, Boolean) -> Unit,
    current: MutableState<File>,
    scope: LazyListScope
) {
    entries.forEach { entry ->
        scope.item {
            val bg = colors.surface
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Shapes.cornerMedium()))
                    .background(bg)
                    .onPress {
                        // Pressing a directory only navigates into it; only files reach
                        // onFileSelected.
                        if (entry.isDirectory) {
                            current.value = entry
                        } else {
                            onFileSelected(entry, entry.name, false)
                        }
                    }
                    .padding(horizontal = Spacing.medium, vertical = Spacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val highlight = colors.highlight
                val row = Modifier.background(bg)
                val icon = if (entry.isDirectory) "\uD83D\uDCC1 " else "\uD83C\uDFB5 "
                Text(icon, modifier = row, color = highlight, style = Typography.body)
                Text(entry.name, modifier = row, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Typography.body)
            }
            // The spacer sits in the same lazy item as its row, so every entry, including the
            // last, is followed by a gap.
            Box(Modifier.size(Spacing.small))
        }
    }
}
