package app.renlevo.desktop.scenes

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.LyricsTextSize
import kotlin.math.roundToInt

/** Base point size of a synced lyric line for [size]; centred (full-screen) lyrics are larger. */
private fun baseLineSize(centered: Boolean, size: LyricsTextSize): Float {
    val base = when (size) {
        LyricsTextSize.SMALL -> 20f
        LyricsTextSize.DEFAULT -> 24f
        LyricsTextSize.LARGE -> 28f
    }
    return if (centered) base + 4f else base
}

/** Point size of the active line. */
fun activeLineFontSize(centered: Boolean, scale: Float, size: LyricsTextSize): Float = baseLineSize(centered, size) * scale

/** Point size of the other lines: three quarters of the active size. */
fun inactiveLineFontSize(centered: Boolean, scale: Float, size: LyricsTextSize): Float =
    baseLineSize(centered, size) * scale * 0.75f

/**
 * The text style of a synced line. Every line is set at the active size, bold, and drawn smaller
 * through its scale, so a line does not reflow when it becomes active; only the active line gets
 * the [shadow].
 */
fun lyricLineStyle(active: Boolean, centered: Boolean, scale: Float, size: LyricsTextSize, shadow: Shadow): TextStyle {
    val points = activeLineFontSize(centered, scale, size)
    return TextStyle(
        fontSize = points.sp,
        lineHeight = (points * 1.25f).sp,
        fontWeight = FontWeight.Bold,
        shadow = if (active) shadow else null,
    )
}

/**
 * Lays a line out at the height it is drawn at: the measured height times [scale], at least one
 * scaled line of [fontSizePx]. The line is centred in that height, matching a scale about its
 * vertical centre.
 */
fun Modifier.lyricLineHeight(fontSizePx: Float, scale: () -> Float): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    val factor = scale()
    val height = maxOf((placeable.height * factor).roundToInt(), (fontSizePx * factor).roundToInt())
    layout(placeable.width, height) {
        placeable.place(0, (height - placeable.height) / 2)
    }
}
