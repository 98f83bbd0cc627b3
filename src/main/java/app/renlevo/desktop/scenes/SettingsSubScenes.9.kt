package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.OfflineLibraryFrequency
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.Choices.Choice
import app.renlevo.desktop.onPress

// Settings helpers that draw a destructive text button,
// the offline library scene and the label for each sync frequency.

@Composable
fun DestructiveTextButton(text: String, onClick: () -> Unit) {
    val c = AppTheme.colors
    val t = Typography
    val destructive = c.destructive
    val modifier = Modifier
        .clip(RoundedCornerShape(AppShapes.cornerRadius()))
        .onPress(onClick)

    Text(
        text = text,
        style = t.labelStyle(),
        color = destructive,
        modifier = modifier.padding(horizontal = Dimens.horizontalPadding(), vertical =4.dp),
    )
}

@Composable
internal fun OfflineLibraryScene(
    onBackClick: () -> Unit,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    frequency: OfflineLibraryFrequency,
    onFrequencyChange: (OfflineLibraryFrequency) -> Unit,
    wifiOnly: Boolean,
    onWifiOnlyChange: (Boolean) -> Unit,
    autoDownload: Boolean,
    onAutoDownloadChange: (Boolean) -> Unit,
    maxSizeGb: Int,
    onMaxSizeChange: (Int) -> Unit,
    currentBytes: Long?,
    busyText: String?,
    message: String?,
    isBusy: Boolean,
    onSyncNow: (() -> Unit)?,
    onRemoveOffline: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    archive: Choice? = null
) {
    val c = AppTheme.colors
    SubScene(title = "Offline Library", onBackClick = onBackClick) {
        // Arguments are positional and several share a type (four Booleans, several callbacks), so
        // a swap still compiles. The order here differs from this function's own parameters: c
        // comes after onFrequencyChange, and currentBytes comes before maxSizeGb.
        drawOfflineLibraryContent(enabled, onEnabledChange, frequency, onFrequencyChange, c, wifiOnly, onWifiOnlyChange, autoDownload, onAutoDownloadChange, currentBytes, maxSizeGb, onMaxSizeChange, isBusy, archive, message, busyText, onSyncNow, onRemoveOffline, onRefresh)
    }
}

/**
 * The when has no else branch, so adding an OfflineLibraryFrequency constant stops compilation
 * until it gets a label here.
 */
fun syncFrequencyLabel(frequency: OfflineLibraryFrequency): String = when (frequency) {
    OfflineLibraryFrequency.MANUAL -> "Only when I ask"
    OfflineLibraryFrequency.ON_OPEN -> "Every time I open the app"
    OfflineLibraryFrequency.DAILY -> "Daily"
    OfflineLibraryFrequency.WEEKLY -> "Weekly"
}
