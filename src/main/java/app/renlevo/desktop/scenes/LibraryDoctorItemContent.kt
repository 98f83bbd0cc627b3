/*
 * Draws one lazy-list row for the review item at a given index, showing a status icon, the title
 * and an outcome line. Success is checked before failure, so an item that is written shows as
 * succeeded even when an error or skip reason is also set.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctor
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

/** Per-item result row: status icon, title and outcome text. */
class LibraryDoctorItemContent(
    private val items: List<LibraryDoctor.ReviewItem>,
    private val colors: ThemeColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val item = items[index]
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.itemSpacing), verticalAlignment = Alignment.Top) {
            val success = item.isWritten
            // A skip reason counts as failure just like an error, so a skipped item gets the
            // cancel icon and the error colour.
            val failed = item.error != null || item.skipReason != null
            val icon = when {
                success -> Icons.Filled.CheckCircle
                failed -> Icons.Filled.Cancel
                else -> Icons.Filled.RemoveCircleOutline
            }
            val color = when {
                success -> colors.success
                failed -> colors.error
                else -> colors.muted
            }
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(item.title, color = colors.textPrimary, style = Typography.titleStyle())
                // For a written item, an image file takes priority over a lyrics file. Otherwise
                // the error text wins over the skip reason, with a fixed fallback when both are
                // null.
                val writtenText = when {
                    success -> when {
                        item.imageFile != null -> "Image file created."
                        item.lyricsFile != null -> "Lyrics file created."
                        else -> "Tags written to the file."
                    }
                    else -> item.error ?: item.skipReason ?: "Skipped (not selected)."
                }
                // Only an error turns the detail text red; a skip reason stays in the secondary
                // colour even though its icon uses the error colour.
                val textColor = if (item.error != null) colors.error else colors.textSecondary
                Text(
                    writtenText,
                    color = textColor,
                    style = Typography.detailStyle,
                )
            }
        }
    }
}
