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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.desktopPressable

// Modal confirm prompt over a dimmed backdrop: title, message, a cancel action,
// an optional neutral action and a confirm action. Clicking the backdrop cancels.

@Composable
fun ConfirmPrompt(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    neutralLabel: String? = null,
    onNeutral: (() -> Unit)? = null,
    cancelLabel: String = "Cancel",
    isDestructive: Boolean = true
) {
    val colors = AppTheme.colors
    // The backdrop fills the window at half-opacity black. Any press outside the fixed 360dp card
    // calls onCancel, the same as the cancel button.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .desktopPressable(onCancel),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters: the shadow comes before the clip so it draws outside the rounded
        // edge. The border comes after the background so it is drawn on top. Padding comes last so
        // the pressable area covers the whole card, padding included.
        Column(
            modifier = Modifier
                .width(360.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.dialogCorner))
                .clip(RoundedCornerShape(AppShapes.dialogCorner))
                .background(colors.surface)
                .border(1.dp, colors.outline, RoundedCornerShape(AppShapes.dialogCorner))
                // The card handles its own clicks so they don't reach the backdrop.
                .desktopPressable(::ignoreSubmit)
                .padding(Dimens.contentPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = Typography.title, color = colors.textPrimary)
            Text(message, style = Typography.body, color = colors.textSecondary)
            // Spacing with Alignment.End packs the buttons to the right edge, so confirm, placed
            // last, always sits rightmost.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.buttonGap, Alignment.End),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Cancel
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.buttonCorner))
                        .background(colors.outline)
                        .desktopPressable(onCancel)
                        .padding(horizontal = Dimens.contentPadding, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) { Text(cancelLabel, style = Typography.label, color = colors.textPrimary) }

                // The neutral button appears only when both its label and callback are given;
                // either one alone shows nothing.
                if (neutralLabel != null && onNeutral != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(AppShapes.buttonCorner))
                            .background(colors.outline)
                            .desktopPressable(onNeutral)
                            .padding(horizontal = Dimens.contentPadding, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart
                    ) { Text(neutralLabel, style = Typography.label, color = colors.accent) }
                }

                // Confirm
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.buttonCorner))
                        .background(if (isDestructive) colors.danger() else colors.primary)
                        .desktopPressable(onConfirm)
                        .padding(horizontal = Dimens.contentPadding, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Destructive confirms pair the danger background with white text; otherwise
                    // the primary background pairs with onPrimary, matching the background chosen
                    // above.
                    Text(
                        confirmLabel,
                        style = Typography.label,
                        color = if (isDestructive) Color.White else colors.onPrimary
                    )
                }
            }
        }
    }
}
