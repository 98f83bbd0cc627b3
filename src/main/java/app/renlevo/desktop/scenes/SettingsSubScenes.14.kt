package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.OfflineLibraryFrequency
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.Choices

/**
 * Holds the offline library settings screens as composables in the companion object.
 */
class SettingsSubScenes {
    companion object {

        /**
         * Draws the Wi-Fi, keep-awake and free-space limits; each value comes from the caller and
         * is reported back through its callback.
         */
        @Composable
        private fun drawDownloadOptions(
            onlyOnWifi: Boolean,
            onOnlyOnWifi: (Boolean) -> Unit,
            keepAwakeWhileDownloading: Boolean,
            onKeepAwakeWhileDownloading: (Boolean) -> Unit,
            freeSpaceBytes: Long?,
            colors: ThemeColors,
            leaveFreeGb: Int,
            onLeaveFreeGb: (Int) -> Unit
        ) {
            SettingControls.switchRow(
                label = "Only on Wi-Fi",
                checked = onlyOnWifi,
                onChange = onOnlyOnWifi
            )
            SettingControls.switchRow(
                label = "Keep the computer awake while downloading",
                checked = keepAwakeWhileDownloading,
                onChange = onKeepAwakeWhileDownloading
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Keep ${leaveFreeGb} GB free",
                    style = Typography.bodyStyle(),
                    color = colors.primaryText
                )
                Spacer(modifier = Modifier.weight(1f))
                // The stepper is given the range 1 to 200 GB for the free-space margin.
                subStepper(leaveFreeGb, 1..200, onLeaveFreeGb)
            }
            // When free space is unknown, the caption leaves out the current figure instead of
            // showing a placeholder.
            val freeNowText = freeSpaceBytes?.let { " Free right now: ${Formatters.formatBytes(it)}." }
                ?: ""
            Text(
                text = "Downloading stops before the disk gets that close to full.$freeNowText" +
                    " A wired connection counts as unmetered, so this computer is not locked out " +
                    "by the Wi-Fi setting.",
                style = Typography.captionStyle(),
                color = colors.secondaryText()
            )
        }

        /**
         * Draws the manual sync and download buttons, the activity indicators and the status
         * captions. A null handler disables its button.
         */
        @Composable
        private fun drawSyncAndDownloadControls(
            isDownloading: Boolean,
            downloadStatus: Choices.Choice?,
            colors: ThemeColors,
            lastSyncText: String?,
            downloadProgressText: String?,
            onSync: (() -> Unit)?,
            onDownloadAll: (() -> Unit)?,
            onStopDownload: (() -> Unit)?
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.spacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both start buttons are disabled while a download runs or when no handler is
                // supplied, so a second run cannot be started from here.
                subPlainButton("Sync now", enabled = !isDownloading && onSync != null, onClick = { onSync?.invoke() })
                subPlainButton(
                    "Download everything",
                    enabled = !isDownloading && onDownloadAll != null,
                    onClick = { onDownloadAll?.invoke() }
                )
                if (isDownloading) {
                    // Stop appears only while downloading and only when a stop handler exists.
                    onStopDownload?.let { stop -> subPlainButton("Stop", onClick = stop) }
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = colors.accent
                    )
                }
            }
            // Progress appears only during a download that has a status; without one, only the
            // spinner in the row above shows activity.
            if (isDownloading) {
                downloadStatus?.let { status ->
                    val total = status.queued() + status.pending()
                    // When nothing is queued or pending, the bar and count are skipped, which also
                    // keeps the fraction from dividing by zero.
                    if (total > 0) {
                        LinearProgressIndicator(
                            progress = { status.queued().toFloat() / total },
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.accent,
                            trackColor = colors.track()
                        )
                        Text(
                            text = "${status.queued()} of $total tracks queued",
                            style = Typography.captionStyle(),
                            color = colors.secondaryText()
                        )
                    }
                }
            }
            // Each status caption is shown only when its text is non-null.
            lastSyncText?.let {
                Text(text = it, style = Typography.captionStyle(), color = colors.secondaryText())
            }
            downloadProgressText?.let {
                Text(text = it, style = Typography.captionStyle(), color = colors.secondaryText())
            }
            Text(
                text = "This downloads everything on your server that is not on this computer yet. " +
                    "A manual run ignores the schedule, but not the limits above. Download everything " +
                    "keeps going until your whole library is here, in batches, and stops on its own " +
                    "if the disk gets low or the connection becomes metered.",
                style = Typography.captionStyle(),
                color = colors.secondaryText()
            )
        }

        /**
         * The body of the offline library section: the schedule, the limits that keep it from
         * filling the disk or draining a metered link, and the manual controls.
         */

        @Composable
        private fun drawOfflineLibraryContent(
            offlineLibraryEnabled: Boolean,
            onOfflineLibraryEnabled: (Boolean) -> Unit,
            offlineLibraryFrequency: OfflineLibraryFrequency,
            onOfflineLibraryFrequency: (OfflineLibraryFrequency) -> Unit,
            colors: ThemeColors,
            onlyOnWifi: Boolean,
            onOnlyOnWifi: (Boolean) -> Unit,
            keepAwakeWhileDownloading: Boolean,
            onKeepAwakeWhileDownloading: (Boolean) -> Unit,
            freeSpaceBytes: Long?,
            leaveFreeGb: Int,
            onLeaveFreeGb: (Int) -> Unit,
            isDownloading: Boolean,
            downloadStatus: Choices.Choice?,
            lastSyncText: String?,
            downloadProgressText: String?,
            onSync: (() -> Unit)?,
            onDownloadAll: (() -> Unit)?,
            onStopDownload: (() -> Unit)?
        ) {
            // The cards follow a fixed order: schedule, then limits, then manual controls.
            subCard("Automatic") {
                OfflineLibraryContent(
                    enabled = offlineLibraryEnabled,
                    onEnabled = onOfflineLibraryEnabled,
                    frequency = offlineLibraryFrequency,
                    onFrequency = onOfflineLibraryFrequency,
                    colors = colors
                )
            }
            subCard("Limits") {
                drawDownloadOptions(
                    onlyOnWifi = onlyOnWifi,
                    onOnlyOnWifi = onOnlyOnWifi,
                    keepAwakeWhileDownloading = keepAwakeWhileDownloading,
                    onKeepAwakeWhileDownloading = onKeepAwakeWhileDownloading,
                    freeSpaceBytes = freeSpaceBytes,
                    colors = colors,
                    leaveFreeGb = leaveFreeGb,
                    onLeaveFreeGb = onLeaveFreeGb
                )
            }
            subCard("Run it") {
                drawSyncAndDownloadControls(
                    isDownloading = isDownloading,
                    downloadStatus = downloadStatus,
                    colors = colors,
                    lastSyncText = lastSyncText,
                    downloadProgressText = downloadProgressText,
                    onSync = onSync,
                    onDownloadAll = onDownloadAll,
                    onStopDownload = onStopDownload
                )
            }
        }
    }
}
