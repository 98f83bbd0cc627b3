package app.renlevo.desktop.scenes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import kotlin.math.cos

/**
 * Width factor for a slanted cover: cos(38°) ≈ 0.788, times 0.88, gives about 0.693, so a slanted
 * cover is roughly 69% as wide as a straight one.
 */
private val SlantScale = cos(Math.toRadians(38.0)).toFloat() * 0.88f
/**
 * Height factor for a slanted cover. Straight covers keep a factor of 1.
 */
private const val Squash = 0.88f

/** The two moments a cover can animate: dragged sideways, and handed over when the song changes. */
enum class ArtworkAnimation { SWIPE, CHANGE }

/**
 * Returns the caption for one animation kind, with one sentence for when the turning toggle is on
 * and another for when it is off.
 */
fun transitionDescription(animation: ArtworkAnimation, turning: Boolean): String =
    when (animation) {
        ArtworkAnimation.SWIPE -> if (turning) "The cover turns as you drag it sideways." else "The cover slides without turning."
        ArtworkAnimation.CHANGE -> if (turning) "A song that ends hands over with the same motion." else "The next cover just appears."
    }

@Composable
fun CoverAnimationArt(animation: ArtworkAnimation) {
    val colors = AppTheme.colors
    // The icon has a fixed 84×44 dp size, so each coordinate below is a fraction of that box. For
    // example, cover = 0.66 × 44 ≈ 29 dp.
    Canvas(Modifier.width(84.dp).height(44.dp)) {
        val cover = size.height * 0.66f
        val centerY = size.height * 0.44f
        when (animation) {
            ArtworkAnimation.SWIPE -> {
                drawCover(size.width * 0.5f, centerY, cover, straight = true, colors.accent)
                // The side covers sit 0.86 cover from the centre. The straight cover's half width
                // is 0.5 and a slanted cover's half width is about 0.347, which leaves a gap of
                // about 0.013 cover, so the covers almost touch.
                drawCover(size.width * 0.5f - cover * 0.86f, centerY, cover, straight = false, colors.inactive)
                drawCover(size.width * 0.5f + cover * 0.86f, centerY, cover, straight = false, colors.inactive)
                drawDirectionLines(size.width * 0.5f, size.height * 0.9f, cover * 0.5f, colors.textSecondary)
            }
            ArtworkAnimation.CHANGE -> {
                // The faded outgoing cover is drawn first. The centres are 0.26 × 84 ≈ 21.8 dp
                // apart, while the half widths add up to about 24.6 dp, so the two covers overlap.
                // The accent cover drawn next paints over the overlap.
                drawCover(size.width * 0.36f, centerY, cover, straight = false, colors.inactive, alpha = 0.55f)
                drawCover(size.width * 0.62f, centerY, cover, straight = true, colors.accent)
                drawPinMarker(size.width * 0.5f, size.height * 0.9f, size.height * 0.1f, colors.textSecondary)
            }
        }
    }
}

/**
 * Draws a rounded rectangle centred on (x, y). It is size × size when straight, otherwise about
 * 0.693 × 0.88 of that. The corner radius uses the unscaled size, so straight and slanted covers
 * get the same rounding.
 */
private fun DrawScope.drawCover(
    x: Float,
    y: Float,
    size: Float,
    straight: Boolean,
    color: Color,
    alpha: Float = 1f,
) {
    val scale = if (straight) 1f else SlantScale
    val ratio = if (straight) 1f else Squash
    val width = size * scale
    val height = size * ratio
    drawRoundRect(
        color = color,
        topLeft = Offset(x - width / 2, y - height / 2),
        size = Size(width, height),
        cornerRadius = CornerRadius(size * 0.14f),
        alpha = alpha,
    )
}

private fun DrawScope.drawDirectionLines(
    x: Float,
    y: Float,
    range: Float,
    color: Color,
) {
    // Two horizontal shafts run from ±arm out to ±reach, leaving a 2 × arm gap in the middle. Each
    // outer end gets two diagonal strokes that form an outward-pointing head. All lengths scale
    // with range.
    val reach = range * 0.9f
    val arm = range * 0.22f
    val stroke = range * 0.09f
    drawLine(color, Offset(x - reach, y), Offset(x - arm, y), stroke)
    drawLine(color, Offset(x + arm, y), Offset(x + reach, y), stroke)
    drawLine(color, Offset(x - reach, y), Offset(x - reach + arm, y - arm), stroke)
    drawLine(color, Offset(x - reach, y), Offset(x - reach + arm, y + arm), stroke)
    drawLine(color, Offset(x + reach, y), Offset(x + reach - arm, y - arm), stroke)
    drawLine(color, Offset(x + reach, y), Offset(x + reach - arm, y + arm), stroke)
}

private fun DrawScope.drawPinMarker(
    x: Float,
    y: Float,
    unit: Float,
    color: Color,
) {
    // A filled circle of radius unit, shifted left and down. The vertical stroke at x + 0.35 unit
    // lies just inside the circle's right edge (x + 0.4 unit) and rises 1.9 units from the
    // circle's centre height.
    drawCircle(color, radius = unit, center = Offset(x - unit * 0.6f, y + unit * 0.4f))
    drawLine(
        color = color,
        start = Offset(x + unit * 0.35f, y + unit * 0.4f),
        end = Offset(x + unit * 0.35f, y - unit * 1.5f),
        strokeWidth = unit * 0.36f,
    )
}

@Composable
fun LabeledToggleWithArt(
    art: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = AppTheme.colors
    // Art, then a text column that takes the remaining width through weight(1f), then the switch.
    // The Spacer adds to the rowGap that spacedBy already puts between children.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.padding(end = Spacing.itemGap())) { art() }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.lineGap),
        ) {
            Text(title, color = colors.textPrimary, style = Typography.itemTitle)
            // A null subtitle leaves the column with only the title line.
            if (subtitle != null) {
                Text(subtitle, color = colors.textSecondary, style = Typography.itemSubtitle)
            }
        }
        Spacer(Modifier.width(Spacing.itemGap()))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SettingControls.switchColors(),
            modifier = Modifier.semantics(mergeDescendants = false) {
                // Gives the switch the row title as its accessibility label, since the Text is a
                // separate node.
                contentDescription = title
            },
        )
    }
}

/**
 * Clips content horizontally to a [width]-wide window centred on this layout.
 */
fun Modifier.clipToCenteredSize(width: Dp): Modifier =
    this then Modifier.drawWithContent {
        val w = width.toPx()
        // With a 100 px window and a 60 px layout the inset is 20, so the clip runs from -20 to
        // 80. A window narrower than the layout makes the inset negative and clips inside the
        // layout's bounds.
        val horizontalInset = (w - size.width) / 2f
        clipRect(
            left = -horizontalInset,
            top = -size.height * 40f,
            right = size.width + horizontalInset,
            bottom = size.height * 41f,
        ) {
            // The qualified receiver is needed because drawContent belongs to the drawWithContent
            // scope, not to the DrawScope of the clipRect lambda.
            this@drawWithContent.drawContent()
        }
    }
