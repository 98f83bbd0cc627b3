package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import java.io.File

/**
 * Cover art for a local album directory, found by a common cover filename inside that
 * directory (e.g. `cover.jpg`, `folder.png`). Falls back to a music note when no cover
 * image is present or it can't be decoded. Decoded with Skia.
 */
@Composable
private fun RockboxLocalCover(file: File) {
    val colors = AppTheme.colors
    // Keyed on the directory, so the filesystem lookup runs once per directory and a cover added
    // later isn't seen until a different directory is passed.
    val coverFile = remember(file) {
        // Order is precedence: the first existing name wins, so cover.jpg beats folder.png when
        // both are present. Names match exactly as written.
        listOf("cover.jpg", "cover.png", "folder.jpg", "folder.png", "cover.jpeg")
            .map { File(file, it) }
            .firstOrNull { it.exists() }
    }
    // Re-decodes only when the found cover path changes.
    val bitmap = remember(coverFile) {
        coverFile?.let { cf ->
            runCatching {
                // Any read or decode failure becomes null through runCatching, giving the
                // music-note fallback instead of an exception during composition. The whole file
                // is read into memory before decoding.
                org.jetbrains.skia.Image.makeFromEncoded(cf.readBytes()).toComposeImageBitmap()
            }.getOrNull()
        }
    }
    if (bitmap != null) {
        androidx.compose.foundation.Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    } else {
        Icon(
            imageVector = Icons.Filled.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = colors.mutedColor(),
        )
    }
}

/** A small rounded, clickable icon-and-label button. */
@Composable
private fun HeaderAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(Shapes.cornerRadius()))
            .background(colors.surfaceColor())
            .onPress(onClick = onClick)
            .padding(horizontal = Spacing.Dimens.horizontalPadding(), vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.spacing()),
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(14.dp), tint = colors.textColor())
        Text(label, color = colors.textColor(), style = Typography.caption)
    }
}
