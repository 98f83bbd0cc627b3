package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SeekBarMetrics
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Typography

private val SmallSpacing = 6.dp
private val BottomSpacing = 20.dp

private val ContentSpacing = 14.dp

@Composable
private fun seekLine(
    progress: Float,
    onSeek: (Float) -> Unit,
    buffered: Float = 0f,
    isBuffering: Boolean = false,
    isTranscoding: Boolean = false,
    onDrag: (Float?) -> Unit = {},
    label: String? = null,
) {
    val colors = AppTheme.colors
    // Starts at 1, not 0, so taps or drags that arrive before the first layout never divide by
    // zero.
    var widthPx by remember { mutableIntStateOf(1) };
    var dragX by remember { mutableStateOf(0f) };
    var dragging by remember { mutableStateOf(false) }
    // The track thickness changes with the drag state and eases over 150 ms.
    val thumb by animateFloatAsState(
        targetValue = SeekBarMetrics.trackThickness(dragging),
        animationSpec = tween(150)
    )
    Box(
        Modifier.fillMaxWidth().height(ContentSpacing).onSizeChanged { widthPx = it.width }
            .pointerInput(Unit) {
                detectTapGestures {
                    // The fraction is clamped because a tap can land just outside the measured
                    // width. For example, a tap at x=150 on a 300 px track seeks to 0.5.
                    onSeek((it.x / widthPx).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                // dragX builds up from the start point, so the fraction follows the finger.
                // Previews go to onDrag, and only the drag end calls onSeek. Cancelling sends null
                // to drop the preview without seeking.
                detectHorizontalDragGestures(
                    onDragStart = {
                        dragX = it.x
                        dragging = true
                        onDrag((dragX / widthPx).coerceIn(0f, 1f))
                    },
                    onDragEnd = {
                        dragging = false;
                        onSeek((dragX / widthPx).coerceIn(0f, 1f))
                    },
                    onDragCancel = {
                        dragging = false
                        onDrag(null)
                    },
                    onHorizontalDrag = { _, amount ->
                        dragX += amount
                        onDrag((dragX / widthPx).coerceIn(0f, 1f))
                    })
            },
        contentAlignment = Alignment.CenterStart
    ) {
        // Later children paint on top, in this order: track, buffered range, played range, thumb.
        Box(Modifier.fillMaxWidth().height(thumb.dp).clip(CircleShape)
            .background(colors.track()))
        // Buffered data at or behind progress would be hidden under the accent fill, so it is
        // skipped.
        if (buffered > progress) {
            Box(
                Modifier.fillMaxWidth(buffered.coerceIn(0f, 1f)).height(thumb.dp)
                    .clip(CircleShape)
                    .background(colors.foreground.copy(alpha = .22f))
            )
        }
        // The fraction never drops to zero, so a fill still exists and the thumb sits at the left
        // edge.
        Box(
            Modifier.fillMaxWidth(progress.coerceAtLeast(.001f)).height(thumb.dp)
                .clip(CircleShape).background(colors.accent)
        )
        // While dragging, the bubble replaces the thumb.
        if (!dragging) Box(
            Modifier.fillMaxWidth(progress.coerceAtLeast(.001f)),
            contentAlignment = Alignment.CenterEnd
        ) {
            Box(
                Modifier.size(14.dp).clip(CircleShape).background(Color.White)
                    .border(1.dp, colors.track(), CircleShape)
            )
        }
        if (dragging && label != null) {
            // With a 4 dp track, the vertical offset is -30 + (14 - 4) / 2 = -25 dp. This puts the
            // 30 dp bubble's bottom at y = 5 dp, the track's top edge.
            val bubbleWidth = 72.dp
            val bubbleColor = colors.bubble()
            val density = LocalDensity.current
            val bubbleX = with(density) {
                SeekBarMetrics.bubbleOffset(progress.coerceIn(0f, 1f), widthPx, bubbleWidth.toPx()).toDp()
            }
            val bubbleTextStyle = Typography.caption.copy(
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold
            )
            // The bubble sits directly above the top edge of the centred track.
            Box(
                Modifier.align(Alignment.TopStart)
                    .offset(bubbleX, (-30.dp) + (ContentSpacing - thumb.dp) / 2)
                    .width(bubbleWidth)
                    .height(30.dp)
            ) {
                Box(
                    Modifier.fillMaxWidth().height(25.dp).shadow(4.dp, CircleShape)
                        .clip(CircleShape).background(colors.bubble()),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        label,
                        color = colors.foreground,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = bubbleTextStyle
                    )
                }
                // This 5 dp triangle fills the space under the 25 dp pill and points down at the
                // track.
                Canvas(Modifier.align(Alignment.BottomCenter).size(10.dp, 5.dp)) {
                    val pointer = Path().apply {
                        moveTo(0f, 0f)
                        lineTo(size.width, 0f)
                        lineTo(size.width / 2f, size.height)
                        close()
                    }
                    drawPath(pointer, Color(bubbleColor))
                }
            }
        }
        // Transcoding wins over buffering when both flags are set.
        if (isBuffering || isTranscoding) Text(
            if (isTranscoding) "Transcoding…" else "Buffering",
            color = colors.secondaryText(),
            maxLines = 1,
            style = Typography.caption.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier.align(Alignment.CenterEnd)
        )
    }
}
