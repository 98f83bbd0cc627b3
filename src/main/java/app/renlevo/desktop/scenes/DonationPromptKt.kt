/*
 * Shows a modal prompt over the whole window: a dimmed, window-sized backdrop centres a
 * fixed-width card that says the sync feature is free on this platform, offers two donation
 * buttons and one connect button. Each donation button sends a fixed link to the caller's openUrl
 * callback through the private helpers below, so opening the link is up to the caller. The connect
 * button hands control back through onConnect.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

@Composable
fun RockboxDonationPrompt(openUrl: (String) -> Unit, onConnect: () -> Unit) {
    val colors = AppTheme.colors
    // The half-transparent black layer fills the window and centres the card.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.50f)),
        contentAlignment = Alignment.Center
    ) {
        // Shadow, clip and border all use the same rounded shape, so their corners line up; clip
        // comes before background so the surface colour stays inside the rounded corners.
        Column(
            Modifier
                .width(420.dp)
                .shadow(24.dp, RoundedCornerShape(Shapes.cornerRadius()))
                .clip(RoundedCornerShape(Shapes.cornerRadius()))
                .background(colors.surface)
                .border(1.dp, colors.outline, RoundedCornerShape(Shapes.cornerRadius()))
                // Clicks on the card itself do nothing.
                .onPress(remember { ::noOp })
                .padding(Spacing.Dimens.pagePadding),
            verticalArrangement = Arrangement.spacedBy(space = Spacing.Dimens.columnSpacing()),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "NaviSyncRock is free on Linux", color = colors.textPrimary, style = Typography.titleStyle())
            Text(text = "The full Rockbox sync, the paid add-on on the Mac, costs nothing here. If it earns a place in your setup, please consider supporting the work.", color = colors.textSecondary, style = Typography.bodyStyle())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(space = Spacing.Dimens.rowSpacing()), verticalAlignment = Alignment.Top) {
                // Keying remember on openUrl rebuilds each click lambda only when the caller
                // passes a different callback; equal weights give both buttons half of the row's
                // width after spacing.
                SupportButton("Buy Me a Coffee", Icons.Filled.LocalCafe, Color(0xFFFFDD00), Color.Black, remember(openUrl) { { openBuyMeACoffee(openUrl) } }, Modifier.weight(1F))
                SupportButton("PayPal", Icons.Filled.Favorite, Color(0xFF0070BA), Color.White, remember(openUrl) { { openPayPal(openUrl) } }, Modifier.weight(1F))
            }
            // Arrangement.End pushes the single connect button to the card's right edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                primaryButton("Connect my player", onConnect)
            }
        }
    }
}

/**
 * Only passes a fixed address to openUrl; nothing opens unless the caller's callback does it.
 */
private fun openBuyMeACoffee(openUrl: (String) -> Unit) {
    openUrl("https://buymeacoffee.com/exampledev")
}

private fun openPayPal(openUrl: (String) -> Unit) {
    openUrl("https://paypal.me/exampledev")
}
