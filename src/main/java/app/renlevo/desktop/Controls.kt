package app.renlevo.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * Calls [onClick] on a primary click (or Enter/Space while focused), without the ripple a material
 * clickable draws. A press on an area carrying this is consumed there, so `Modifier.onPress { }` on
 * a dialog's card keeps clicks from reaching the dismissing backdrop behind it.
 */
fun Modifier.onPress(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/**
 * Shows [tooltip] in a small bubble while the pointer rests on [content]; with a null or blank
 * tooltip the content is drawn alone.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WithTooltip(tooltip: String?, content: @Composable () -> Unit) {
    if (tooltip.isNullOrBlank()) {
        content()
        return
    }
    val colors = AppTheme.colors
    TooltipArea(
        tooltip = {
            Box(
                Modifier
                    .shadow(4.dp, RoundedCornerShape(Shapes.small))
                    .clip(RoundedCornerShape(Shapes.small))
                    .background(colors.surfaceElevated)
                    .padding(horizontal = Spacing.small, vertical = Spacing.xs),
            ) {
                Text(tooltip, style = Typography.caption, color = colors.textPrimary)
            }
        },
        delayMillis = 600,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp)),
        content = content,
    )
}

/**
 * The accent-filled call to action of a page or dialog. While not [enabled] it is dimmed and
 * ignores presses.
 */
@Composable
fun primaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(Shapes.buttonCorner))
            .background(colors.primary)
            .then(if (enabled) Modifier.pointerHoverIcon(PointerIcon.Hand).onPress(onClick) else Modifier)
            .padding(horizontal = Spacing.large, vertical = 10.dp),
    ) {
        Text(text, style = Typography.button(), color = colors.onPrimary, maxLines = 1)
    }
}
