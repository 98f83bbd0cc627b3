/*
 * Describes one tappable row with two lines of text, an icon and a badge flag.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Unless given, the glyph is the filled AutoAwesome icon and the badge stays hidden.
 */
private data class MadeForYouRow(
    val title: String,
    val subtitle: String,
    val glyph: ImageVector = Icons.Filled.AutoAwesome,
    val showsSmartBadge: Boolean = false,
    val onTap: () -> Unit,
)
