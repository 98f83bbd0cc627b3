package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.librarydoctor.LibraryDoctorIgnoredItem
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.librarydoctor.LibraryDoctorGate

@Composable
private fun IgnoredList(
    items: List<LibraryDoctorIgnoredItem>,
    emptyText: String,
    onRemove: (LibraryDoctorIgnoredItem) -> Unit,
) {
    val colors = AppTheme.colors
    if (items.isEmpty()) {
        Text(emptyText, color = colors.textDim, style = Typography.bodySmall)
        // An empty list shows only the placeholder text and no rows.
        return
    }
    items.forEach { item ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(item.name, color = colors.text, style = Typography.body)
                // Skipping an empty detail avoids a blank second line and its extra spacing gap.
                if (item.detail.isNotEmpty()) {
                    Text(item.detail, color = colors.textMuted, style = Typography.bodySmall)
                }
            }
            Button("Undo", ButtonStyle.SECONDARY, onClick = { onRemove(item) })
        }
    }
}

@Composable
fun InAppPurchasesCard(
    onBuyCredits: () -> Unit,
    onBuySubscription: () -> Unit,
    onManageStore: (() -> Unit)?,
) {
    // Collected here so the card recomposes whenever the gate's busy state changes; the State
    // itself is passed down, not its current value.
    val busyState = LibraryDoctorGate.busyState.collectAsState()
    doctorSection("In-App Purchases") {
        InAppPurchasesCardContent(onBuyCredits, onBuySubscription, onManageStore, busyState)
    }
}
