package app.renlevo.desktop

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.ranges.coerceIn

/**
 * Film-grain overlay: draws a fractalNoise texture over the content.
 * A non-positive [opacity] skips the overlay entirely; otherwise the opacity
 * is clamped to 0..1.
 */
fun Modifier.noiseOverlay(opacity: Float): Modifier = if (opacity <= 0f) this else drawWithContent {
    // Content is drawn first so the grain lies on top of it.
    drawContent()
    val paint = Paint().apply {
        // A fixed seed gives the same grain pattern on every redraw.
        shader = Shader.makeFractalNoise(
            baseFrequencyX = 0.9f,
            baseFrequencyY = 0.9f,
            numOctaves = 2,
            seed = 0f,
        )
        setAlphaf(opacity.coerceIn(0f, 1f))
    }
    // The rect spans the full draw size, so grain covers the whole element.
    drawContext.canvas.nativeCanvas.drawRect(
        Rect.makeWH(size.width, size.height),
        paint,
    )
}
