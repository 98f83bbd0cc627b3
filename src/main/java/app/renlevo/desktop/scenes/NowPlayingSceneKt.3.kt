package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CoverFlow
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.LocalCompactLayout
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.listItemRow
import kotlin.math.roundToInt

private val NowPlayingIconSize = 24.dp

private val CornerRadius = 8.dp

val BottomSpacing = 10.dp

@Composable
private fun NpIcon(
    vector: ImageVector,
    contentDescription: String,
    tint: Color,
    size: Dp = NowPlayingIconSize,
    labelOverride: String? = null,
    onClick: () -> Unit,
) {
    // labelOverride changes only the button label; the icon keeps contentDescription.
    WithTooltip(labelOverride ?: contentDescription) {
        IconButton(onClick = onClick, modifier = Modifier.size(size)) {
            Icon(
                imageVector = vector,
                contentDescription = contentDescription,
                tint = tint,
            )
        }
    }
}

@Composable
fun coverPauseScale(isPlaying: Boolean): Float {
    val compactLayout = LocalCompactLayout.current
    val scale by
        animateFloatAsState(
            targetValue = if (isPlaying) 0.95f else 1.0f,
            animationSpec =
                if (compactLayout) {
                    // Compact layouts jump straight to the target scale without animating.
                    snap()
                } else {
                    spring(
                        dampingRatio = 0.8f,
                        stiffness = 322f,
                    )
                },
            label = "coverPause",
        )
    return scale
}

@Composable
private fun cover(
    pageDistance: Float,
    offsetPx: Float,
    getPreviousTrack: Boolean,
    getElevatedBg: @Composable (String, Modifier) -> Unit,
    isActive: ThemeColors,
    track: String,
    i: Int,
    content: Float,
    label: String? = null,
) {
    // Each cover sits one offsetPx step further along, shifted by the current page distance; with
    // pageDistance -20, i 2 and offsetPx 150 it lands at 280 px.
    val offset = pageDistance + i * offsetPx
    val transform = CoverFlow.Transform.forOffset(offset, offsetPx, getPreviousTrack)
    val layered =
        Modifier
            .fillMaxSize()
            .offset {
                IntOffset(
                    x = offset.roundToInt(),
                    y = 0,
                )
            }
            .graphicsLayer {
                rotationY = transform.rotationY
                scaleX = transform.scale
                scaleY = transform.scale
                alpha = content
                // Camera distance grows with cover width so the Y rotation keeps the same
                // perspective at any size; a 300 px cover puts the camera 500 px away.
                cameraDistance = 1.6666666f * size.width
            }
    getElevatedBg(
        track,
        layered
            .listItemRow()
            .shadow(
                elevation = 36.dp,
                shape = RoundedCornerShape(CornerRadius),
                ambientColor = Color.Black,
                spotColor = Color.Black,
            )
            .clip(RoundedCornerShape(CornerRadius))
            .background(isActive.surface),
    )
    // The label reuses the same layered modifier, so the text moves, rotates and fades with its
    // cover and is clipped to the same corners.
    if (label != null) {
        TextLines(
            label,
            layered.clip(RoundedCornerShape(CornerRadius)),
        )
    }
}
