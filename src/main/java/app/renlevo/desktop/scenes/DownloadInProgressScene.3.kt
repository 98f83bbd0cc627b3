package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.BatchTrack

/**
 * Done and failed dots keep these fixed colors under any theme, while downloading and waiting take
 * theirs from AppTheme.
 */
private val DoneDotColor = Color(0xFF34C759)
private val FailedDotColor = Color(0xFFFF9500)

@Composable
private fun BatchTrackRow(track: BatchTrack) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title only the width left after the 8dp dot and spacing, so long
        // titles ellipsize on one line instead of pushing the dot out. Waiting tracks are dimmed.
        Text(
            text = track.title,
            modifier = Modifier.weight(1f),
            color = if (track.status == BatchTrack.Status.WAITING) colors.textSecondary else colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Typography.bodySmall,
        )
        // Small status dot, described for accessibility
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(
                    when (track.status) {
                        BatchTrack.Status.DONE -> DoneDotColor
                        BatchTrack.Status.FAILED -> FailedDotColor
                        BatchTrack.Status.DOWNLOADING -> colors.accent
                        BatchTrack.Status.WAITING -> colors.outline
                    }
                )
                .semantics {
                    // Both whens cover every Status with no else, so adding a status won't compile
                    // until it gets a dot color and a spoken label here.
                    contentDescription = when (track.status) {
                        BatchTrack.Status.DONE -> "Done"
                        BatchTrack.Status.FAILED -> "Failed"
                        BatchTrack.Status.DOWNLOADING -> "Downloading"
                        BatchTrack.Status.WAITING -> "Queued"
                    }
                }
        )
    }
}
