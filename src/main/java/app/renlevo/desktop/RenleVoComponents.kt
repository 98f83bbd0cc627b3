/*
 * Composables that show artwork for a URL by reading a bitmap from ArtworkSource synchronously
 * and, on a miss, starting async loads in effects. These effects are keyed on the URL and on
 * whether the read missed. Slot shows a foreground image, or a note glyph when it has none, with
 * an optional backdrop. BlurredSlot and PlainBlurredSlot show only a scaled copy. LocalBlurEnabled
 * picks between the CrossfadeArtwork backdrop path and the plain scaled-image path.
 */
package app.renlevo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Defaults to false, so every blur branch takes its plain fallback unless an ancestor provides
 * true.
 */
internal val LocalBlurEnabled = staticCompositionLocalOf { false }

private val blurRadius = 24.dp

/**
 * The scrim is drawn before drawContent, so it lies beneath the modified content rather than over
 * it.
 */
fun Modifier.artworkScrim(): Modifier = drawWithContent {
    ArtworkScrim.instance.draw()
    drawContent()
}

@Composable
fun Slot(
    artwork: ArtworkSource,
    url: String?,
    modifier: Modifier,
    animate: Boolean = true,
    blurred: Boolean = false,
) {
    val palette = AppTheme.colors
    val bitmap = url?.let { artwork.loadImage(it) }
    // A new gate is made each time the URL changes, so one URL's gate state never carries over to
    // the next.
    val gate = remember(url) { LoadGate() }
    // The effect restarts when the URL changes or the read flips between hit and miss; the source
    // load starts only when gate.allow() returns true.
    LaunchedEffect(url, bitmap == null) {
        if (url != null && bitmap == null && gate.allow()) {
            artwork.loadImageAsync(url)
        }
    }
    Box(modifier = modifier.background(palette.background), contentAlignment = Alignment.Center) {
        val blurOn = LocalBlurEnabled.current
        // For example, blurred = false, animate = true and the animations setting on gives true;
        // turning that setting off gives false unless blurred is set.
        val wantsBlur = blurred || (animate && SettingsLocals.animations.current)
        // Blurred backdrop drawn behind the artwork.
        if (blurOn && wantsBlur) {
            val density = LocalDensity.current
            // The fixed 24.dp becomes 48 px at density 2; the scaled loads below receive this
            // pixel value.
            val blurRadiusPx = with(density) { blurRadius.toPx() }
            CrossfadeArtwork(
                url = url,
                load = remember(artwork, blurRadiusPx) { { url -> artwork.loadImageScaled(url, blurRadiusPx) } },
                loadAsync = remember(artwork, blurRadiusPx) {
                    { url ->
                        artwork.loadImageAsync(url)
                        artwork.loadImageScaledAsync(url, blurRadiusPx)
                    }
                },
                animate = DesktopLocals.compactLayout.current,
                modifier = Modifier.fillMaxSize(),
                contentScale = ArtworkContentScales.slot(),
            )
        }
        if (bitmap != null) {
            // The foreground is fitted when blurred and cropped otherwise.
            val fgContentScale =
                if (wantsBlur) ContentScale.Fit
                else ContentScale.Crop
            // Blur is wanted but the backdrop path is off, so a cropped scaled copy stands in for
            // the backdrop.
            if (wantsBlur && !blurOn) {
                // Without backdrop blur, a scaled copy fills the slot behind the foreground.
                val density = LocalDensity.current
                val blurRadiusPx = with(density) { blurRadius.toPx() }
                val thumb = url?.let { u -> artwork.loadImageScaled(u, blurRadiusPx) }
                LaunchedEffect(url, blurRadiusPx, thumb == null) {
                    if (url != null && thumb == null) {
                        artwork.loadImageScaledAsync(url, blurRadiusPx)
                    }
                }
                Image(
                    bitmap = thumb ?: bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = fgContentScale,
            )
        } else Text("♪", color = palette.placeholder, style = AppTypography.iconStyle())
    }
}

@Composable
private fun PlainBlurredSlot(
    artwork: ArtworkSource,
    url: String?,
    modifier: Modifier,
    radiusPx: Float,
) {
    val bitmap = url?.let { artwork.loadImageScaled(it, radiusPx) }
    // On a miss, load the source image when the gate allows it, then the scaled copy.
    val gate = remember(url) { LoadGate() }
    // Unlike Slot, the scaled load is requested even when the gate refuses the source load.
    LaunchedEffect(url, bitmap == null) {
        if (url != null && bitmap == null) {
            if (gate.allow()) artwork.loadImageAsync(url)
            artwork.loadImageScaledAsync(url, radiusPx)
        }
    }
    // On a miss nothing is drawn, not even a placeholder.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Artwork scaled for [radiusDp] and drawn as a backdrop. When [LocalBlurEnabled]
 * is off, a plain cropped copy is drawn instead.
 */
@Composable
fun BlurredSlot(
    artwork: ArtworkSource,
    url: String?,
    modifier: Modifier,
    radiusDp: Dp = 50.dp,
) {
    val density = LocalDensity.current
    // For example, the default 50.dp is 75 px at density 1.5.
    val radiusPx = with(density) { radiusDp.toPx() }
    if (!LocalBlurEnabled.current) {
        PlainBlurredSlot(artwork, url, modifier, radiusPx)
        // The early return means only one of the two paths is composed in any given pass.
        return
    }
    CrossfadeArtwork(
        url = url,
        load = remember(artwork, radiusPx) { { url -> artwork.loadImageScaled(url, radiusPx) } },
        loadAsync = remember(artwork, radiusPx) {
            { url ->
                artwork.loadImageAsync(url)
                artwork.loadImageScaledAsync(url, radiusPx)
            }
        },
        animate = DesktopLocals.compactLayout.current,
        modifier = modifier,
        contentScale = ArtworkContentScales.blurred(),
    )
}
