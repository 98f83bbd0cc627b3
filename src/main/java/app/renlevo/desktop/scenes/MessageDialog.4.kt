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
import app.renlevo.desktop.onPress

// The MessagePrompt composable draws a full-screen dimmed backdrop with a centred message card
// and an OK button.
@Composable
fun MessagePrompt(title: String, message: String, onConfirm: () -> Unit) {
    val colors = AppTheme.colors

    // A press anywhere on the backdrop also calls onConfirm, so tapping outside the card has the
    // same effect as OK. There is no separate cancel path.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onConfirm),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters here. The shadow comes before the clip so it is not clipped away, and the
        // background follows the clip so it fills only the rounded shape. Padding comes last so
        // the surface, border and press handling cover the padded area.
        Column(
            modifier = Modifier
                .width(360.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.cardRadius()))
                .clip(RoundedCornerShape(AppShapes.cardRadius()))
                .background(colors.surface)
                .border(1.dp, colors.accent, RoundedCornerShape(AppShapes.cardRadius()))
                // Swallows clicks on the card so they don't reach the backdrop.
                .onPress { }
                .padding(Dimens.contentPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = Typography.title,
                color = colors.textPrimary,
            )
            Text(
                message,
                style = Typography.body,
                color = colors.textSecondary,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The padding comes after onPress so the whole padded button responds, not just
                // the text.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.buttonRadius))
                        .background(colors.accent)
                        .onPress(onConfirm)
                        .padding(horizontal = Dimens.contentPadding, vertical = 10.dp),
                ) {
                    Text("OK", style = Typography.button(), color = colors.onAccent)
                }
            }
        }
    }
}
