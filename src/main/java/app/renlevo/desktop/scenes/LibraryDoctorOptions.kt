package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.librarydoctor.LibraryRepository
import java.nio.file.Path

// Shows the chosen library folder with buttons to change or forget it, or a button to choose one
// when none is set. Nothing is shown while the repository is not active.
@Suppress("FunctionNaming")
@Composable
fun LibraryFolderRow(
    lrps: LibraryRepository,
    scope: () -> Path,
    hint: String? = "Library Doctor reads and fixes the files in this folder.",
) {
    val colors = AppTheme.colors
    // The folder is collected before the active check, so this composable makes the same state
    // call whether or not the row is drawn.
    val folder by lrps.lyricsPath.collectAsState()
    if (!lrps.active) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text all the width the buttons leave, so the buttons keep their full
        // size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "Library folder on this computer",
                color = colors.textPrimary,
                style = Typography.label,
            )
            // A single line with a middle ellipsis keeps both the start and the file-name end of a
            // long path visible.
            folder?.let {
                Text(
                    it,
                    color = colors.textSecondary,
                    style = Typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.MiddleEllipsis,
                )
            }
            // Passing null for hint drops this line.
            hint?.let {
                Text(
                    it,
                    color = colors.textSecondary,
                    style = Typography.caption,
                )
            }
        }
        // Change and Forget appear only while a folder is set; otherwise only Choose Folder is
        // offered.
        folder?.let {
            Button("Change", ButtonStyle.SECONDARY, { forwardChosenPath(scope, lrps) })
            Button("Forget", ButtonStyle.SECONDARY, lrps::forget)
        } ?: Button("Choose Folder", ButtonStyle.SECONDARY, { forwardSelectedPath(scope, lrps) })
    }
}
