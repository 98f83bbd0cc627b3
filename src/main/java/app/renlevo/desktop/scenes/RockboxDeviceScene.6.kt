package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Typography

/**
 * Draws a rounded usage track with an accent fill, and a caption of used, free and total sizes
 * below it.
 */
@Composable
private fun StorageBar(
    usedGb: Double,
    freeGb: Double,
    totalGb: Double,
) {
    val colors = AppTheme.colors
    // Clamped so the fill stays a visible sliver at zero use and never overflows the track. For
    // example, 0 of 64 GB gives 0.02, 3 of 64 GB gives about 0.047, and 70 of 64 GB gives 1.0.
    val progress = (usedGb / totalGb).coerceIn(0.02, 1.0).toFloat()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(12.dp)
                    .clip(CircleShape)
                    .background(colors.accent.copy(alpha = 0.18f)),
        ) {
            // The fill is drawn inside the track, so progress is a fraction of the track's width.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth(progress)
                        .height(12.dp)
                        .clip(CircleShape)
                        .background(colors.accent),
            )
        }
        Row {
            // Weight takes the leftover width, pushing the free/total text to the right edge.
            Text(
                text = "${formatGigabytes(usedGb)} GB used",
                modifier = Modifier.weight(1f),
                color = colors.primaryText,
                style = Typography.bodyStyle(),
            )
            Text(
                text = "${formatGigabytes(freeGb)} GB free of ${formatGigabytes(totalGb)} GB",
                color = colors.secondaryText(),
                style = Typography.bodyStyle(),
            )
        }
    }
}

// One decimal place; negative values are shown as zero.
fun formatGigabytes(value: Double): String = "%.1f".format(value.coerceAtLeast(0.0))
