package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * A settings sub-scene with a compact header row holding a back link
 * to the settings and an optional trailing action.
 *
 * @param title The title of the sub-scene, displayed below the header row.
 * @param onBack Callback to navigate back to the previous scene.
 * @param trailingAction Optional composable shown at the end of the header row.
 * @param modifier Modifier applied to the scene's root box.
 * @param maxContentWidth Maximum width of the content column; null fills the width.
 * @param content The main content of the sub-scene.
 */
@Composable
fun SubScene(
    title: String,
    onBack: () -> Unit,
    trailingAction: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    maxContentWidth: Dp? = 640.dp,
    content: @Composable () -> Unit,
) {
    val colors = AppTheme.colors
    Box(
        modifier = modifier.fillMaxSize().background(colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The scroll modifier comes before the padding, so the padding scrolls with the content
        // instead of staying fixed at the viewport edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Dimens.standard()),
            verticalArrangement = Arrangement.spacedBy(Dimens.standard()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clipping comes first so the pressable area takes the rounded shape. The padding
                // is applied after onPress, so it sits inside that area and enlarges the tap
                // target around the text.
                val backLink = Modifier.clip(RoundedCornerShape(Shapes.medium)).onPress(
                    onClick = onBack,
                ).padding(horizontal = Dimens.horizontal, vertical = 4.dp)
                Text(
                    text = "‹ Settings",
                    style = Typography.titleStyle(),
                    color = colors.accent,
                    modifier = backLink,
                )
                // The weighted spacer pushes the trailing action to the end of the row. It still
                // takes the free space when no action is given.
                Spacer(Modifier.weight(1f))
                trailingAction?.invoke()
            }
            Text(
                text = title,
                style = Typography.bodyStyle(),
                color = colors.textPrimary,
            )
            // A width cap leaves the column start-aligned rather than centered on wide windows. A
            // null cap stretches it to the full width.
            Column(
                modifier = if (maxContentWidth != null) {
                    Modifier.widthIn(max = maxContentWidth)
                } else {
                    Modifier.fillMaxWidth()
                },
                verticalArrangement = Arrangement.spacedBy(Dimens.standard()),
                content = { content() },
            )
        }
    }
}
