package app.renlevo.desktop.scenes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.onPress

// No-op handler for float values.
private fun Float.discard() = Unit

/**
 * Only the width is stored and the height is dropped.
 */
private fun MutableIntState.syncWidth(size: IntSize) {
    intValue = size.width
}

// Fills the draw area with a triangle pointing down.
private fun DrawScope.drawDownTriangle(color: Color) {
    val triangle = Path().apply {
        // The corners are top-left, top-right and bottom-center. A 10x8 area gives (0,0), (10,0)
        // and (5,8), so the point touches the bottom edge.
        moveTo(0f, 0f)
        lineTo(size.width, 0f)
        lineTo(size.width / 2f, size.height)
        close()
    }
    drawPath(
        path = triangle,
        color = color,
    )
}
private val BottomSpacing = (-6).dp
private val ContentSpacing = 20.dp
private val IconSize = 20.dp

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NpIcon(
    vector: ImageVector,
    contentDescription: String,
    tint: Color,
    size: Dp,
    tooltip: String,
    onClick: () -> Unit,
) {
    TooltipArea(tooltip = { Text(tooltip) }) {
        // The press target is always IconSize, whatever `size` is, and the icon is centered in it.
        // A `size` above IconSize is clamped to the box's constraints.
        Box(
            modifier = Modifier
                .size(IconSize)
                .onPress(onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = vector,
                contentDescription = contentDescription,
                modifier = Modifier.size(size),
                tint = tint,
            )
        }
    }
}
