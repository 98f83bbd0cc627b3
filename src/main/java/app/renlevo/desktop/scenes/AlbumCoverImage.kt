package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.HeroGradients
import app.renlevo.desktop.AppTheme

private val defaultHeroHeight = 360.dp

@Composable
fun FilledPageBackdrop(
    imageUrl: String?,
    content: @Composable (String, Modifier) -> Unit,
    modifier: Modifier = Modifier,
    scrimBoost: Double = 0.5,
) {
    // A null URL renders nothing at all, not even the backdrop color.
    if (imageUrl == null) return
    val colors = AppTheme.colors
    val scrim = HeroGradients.scrimAlpha(colors.isDark, scrimBoost).toFloat()
    val color = colors.backdrop()

    Box(
        modifier = modifier
            .clipToBounds()
            .background(color),
        contentAlignment = Alignment.TopStart,
    ) {
        // Scaled to 1.3x, the image overflows its box. clipToBounds on the outer Box cuts off the
        // overflow.
        content(imageUrl, Modifier.fillMaxSize().scale(1.3f))
        // Declared after the content so the scrim is drawn on top of the image.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color.copy(alpha = scrim)),
        )
    }
}

@Composable
fun FilledHero(
    modifier: Modifier = Modifier,
    heroHeight: Dp = defaultHeroHeight,
    content: @Composable (Modifier) -> Unit,
    trailing: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Caps the hero height at the available width. For example, 300dp of width gives a 300dp
        // hero, while 800dp gives the 360dp default.
        val resolvedHeight = minOf(maxWidth * 1f, heroHeight)

        val colors = AppTheme.colors

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(resolvedHeight)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Fade stops depend on the theme: dark and light use different stops.
            val darkFade = if (colors.isDark) {
                HeroGradients.darkFadeStops()
            } else {
                HeroGradients.lightFadeStops()
            }

            // The alpha fade is an offscreen destination-in mask on the cover layer.
            content(fadeMaskModifier(Modifier.fillMaxSize(), darkFade))

            // The glow is enabled only in the light theme. It is drawn behind the trailing
            // content, which is pinned to the bottom edge.
            Box(
                modifier = heroGlowModifier(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth(),
                    enabled = !colors.isDark,
                    color = colors.backdrop(),
                ),
                contentAlignment = Alignment.TopStart,
            ) { trailing() }
        }
    }
}

// Feathers the bottom of the hero by drawing the given color as a vertical
// alpha gradient behind the content; returns the modifier unchanged when disabled.
fun heroGlowModifier(
    base: Modifier,
    enabled: Boolean,
    color: Color,
): Modifier {
    if (!enabled) return base
    return base.drawBehind { drawHeroGlow(color) }
}

// The gradient starts 56dp above the box top so the glow feathers out.
private fun DrawScope.drawHeroGlow(color: Color) {
    // The rect starts glowHeight above the box top, so the fade begins above the trailing content
    // rather than at its edge.
    val glowHeight = 56.dp.toPx()
    val stops = HeroGradients.glowStops().map { (fraction, alpha) ->
        fraction to color.copy(alpha = alpha)
    }
    drawRect(
        brush = Brush.verticalGradient(
            colorStops = *stops.toTypedArray(),
            startY = -glowHeight,
            endY = size.height,
        ),
        topLeft = Offset(0f, -glowHeight),
        size = Size(size.width, size.height + glowHeight),
    )
}

/**
 * Fades [base] out with a compositing mask: the content is drawn offscreen and then
 * combined (`DstIn`) with a vertical black gradient.
 * @param stops `(fraction, alpha)` pairs, alpha `1f` = keep the content, `0f` = gone.
 */
fun fadeMaskModifier(
    base: Modifier,
    stops: List<Pair<Float, Float>>,
): Modifier = base
    // Offscreen compositing so the DstIn mask only affects this layer's content.
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // Content must be drawn before the mask. DstIn keeps the already-drawn pixels only where
        // the gradient is opaque, so drawing the rect first would leave nothing to mask.
        drawContent()
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = *stops.map { (fraction, alpha) ->
                    fraction to Color.Black.copy(alpha = alpha)
                }.toTypedArray(),
            ),
            blendMode = BlendMode.DstIn,
        )
    }
