package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.DownloadItem
import app.renlevo.desktop.data.DownloadStatus
import app.renlevo.desktop.onPress
import app.renlevo.desktop.thumbnailFrame

/**
 * These fixed colors stay the same regardless of the AppTheme palette.
 */
private val completedColor = Color(0xFF34C759)
private val failedColor = Color(0xFFFF9500)

/** One entry of the download history list, with a retry action for retryable items. */
@Composable
private fun HistoryRow(
    item: DownloadItem,
    errorLabel: String?,
    formatDate: @Composable (String, Modifier) -> Unit,
    now: Long,
    onRetry: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.medium))
            .background(colors.surface)
            .padding(Dimens.cardPadding()),
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .thumbnailFrame()
                .clip(RoundedCornerShape(AppShapes.small))
                .background(colors.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            // The lambda receives the artwork URL and a fill-size modifier, so whatever it draws
            // fills the 44 dp frame.
            formatDate(item.artworkUrl, Modifier.fillMaxSize())
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = item.title,
                style = Typography.titleMedium,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowCircleDown,
                    contentDescription = null,
                    modifier = Modifier.size(11.dp),
                    tint = colors.primary,
                )
                Text(
                    text = "Download",
                    style = Typography.bodySmall,
                    color = colors.primary,
                )
                Text(
                    text = "·",
                    style = Typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
                Text(
                    text = item.statusText,
                    style = Typography.bodySmall,
                    color = when (item.status) {
                        DownloadStatus.COMPLETED -> completedColor
                        DownloadStatus.FAILED -> failedColor
                        DownloadStatus.CANCELED -> colors.onSurfaceVariant
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The detail line has no maxLines, so long error text wraps instead of being cut off.
            item.errorDetail?.let { errorDetail ->
                Text(
                    text = errorDetail,
                    style = Typography.bodySmall,
                    color = failedColor,
                )
            }
            Text(
                text = DownloadDateFormatter.format(item.updatedAt, now),
                style = Typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
            // Shown in addition to errorDetail when both are present, using the theme's error
            // color rather than failedColor.
            if (errorLabel != null) {
                Text(
                    text = errorLabel,
                    style = Typography.bodySmall,
                    color = colors.error,
                )
            }
        }

        // The retry action appears only for failed items; other rows show no trailing icon.
        if (item.isFailed) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Retry ${item.title}",
                modifier = Modifier.size(16.dp).onPress(onRetry),
                tint = colors.error,
            )
        }
    }
}
