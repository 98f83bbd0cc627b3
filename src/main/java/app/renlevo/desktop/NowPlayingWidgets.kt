package app.renlevo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.ExplicitStatus

/** Whether the Now Playing cover slides when the track changes by itself or by a button. */
val LocalTrackChangeAnimation = compositionLocalOf { true }

/** Whether the Now Playing cover slides when the track is changed by swiping it. */
val LocalSwipeChangeAnimation = compositionLocalOf { true }

/**
 * The sleep timer while it runs, for the chip on Now Playing: the time it ends ([endsAtMillis],
 * epoch milliseconds; null when it ends with the track) and the sleep-timer menu the chip opens.
 */
class SleepTimer(
    val endsAtMillis: Long?,
    val menuItems: () -> List<app.renlevo.desktop.scenes.MenuItem>,
)

/**
 * Artist credits on one line, separated by commas: the names with an id open their artist
 * through [onClick].
 */
@Composable
fun CreditLine(
    credits: List<ArtistCredit>,
    style: TextStyle,
    color: Color,
    modifier: Modifier,
    onClick: (String) -> Unit,
    maxLines: Int = 1,
) {
    Row(modifier) {
        credits.forEachIndexed { index, credit ->
            val separator = if (index < credits.lastIndex) ", " else ""
            val id = credit.id
            if (id != null) {
                LinkText(credit.name + separator, style, color, Modifier, maxLines) { onClick(id) }
            } else {
                Text(credit.name + separator, style = style, color = color, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Text that reads as a link: underlined under the pointer, with the hand cursor; a press calls [onClick]. */
@Composable
fun LinkText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier,
    maxLines: Int = 1,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Text(
        text,
        modifier = modifier.hoverable(interaction).pointerHoverIcon(PointerIcon.Hand).onPress(onClick),
        color = color,
        style = if (hovered) style.copy(textDecoration = TextDecoration.Underline) else style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Matches a trailing "(…)" or "[…]" part of a title, such as "(Live)" or "[Remastered 2011]". */
private val TitleSuffix = Regex("""\s*[(\[][^()\[\]]*[)\]]\s*$""")

/**
 * A track title with its trailing bracketed part ("(Live)", "[Remastered]") drawn lighter and
 * smaller than the title itself.
 */
@Composable
fun rememberTitleText(title: String, color: Color, size: TextUnit): AnnotatedString = remember(title, color, size) {
    val suffix = TitleSuffix.find(title)
    buildAnnotatedString {
        if (suffix == null || suffix.range.first == 0) {
            append(title)
        } else {
            append(title.substring(0, suffix.range.first))
            withStyle(SpanStyle(color = color.copy(alpha = color.alpha * 0.6f), fontSize = size * 0.8f)) {
                append(title.substring(suffix.range.first))
            }
        }
    }
}

/** The "E" badge of an explicit track; nothing for other tracks. */
@Composable
fun ExplicitBadge(status: ExplicitStatus?, size: Dp) {
    if (status != ExplicitStatus.EXPLICIT) return
    val colors = AppTheme.colors
    Box(
        Modifier.size(size).clip(RoundedCornerShape(3.dp)).background(colors.textSecondary),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "E",
            color = colors.background,
            style = Typography.caption.copy(fontSize = (size.value * 0.65f).sp, fontWeight = FontWeight.Bold),
        )
    }
}

/** Makes the element one item for accessibility, its parts read together. */
fun Modifier.listItemRow(): Modifier = semantics(mergeDescendants = true) {}

/**
 * Centres the element in a span [width] wide (within the width offered), instead of placing it at
 * the start.
 */
fun Modifier.centeredInWidth(width: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    val span = width.roundToPx().coerceIn(placeable.width, maxOf(placeable.width, constraints.maxWidth))
    layout(span, placeable.height) {
        placeable.place((span - placeable.width) / 2, 0)
    }
}

/** Draws the element in a layer of its own, so its turn and scale do not redraw what is around it. */
fun Modifier.cardLayer(): Modifier = graphicsLayer()

/**
 * An image behind [content], filling the box: [lookup] gives it when loaded under [key], else
 * [loadImage] fetches it. Compact layouts draw no backdrop.
 */
@Composable
fun BlurredBackdrop(
    key: String,
    lookup: (String) -> ImageBitmap?,
    loadImage: suspend (String) -> ImageBitmap?,
    compact: Boolean,
    modifier: Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    var image by remember(key) { mutableStateOf(lookup(key)) }
    LaunchedEffect(key) {
        if (image == null && !compact) image = loadImage(key)
    }
    Box(modifier) {
        image?.takeIf { !compact }?.let {
            Image(it, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        content()
    }
}
