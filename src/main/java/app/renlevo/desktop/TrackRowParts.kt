package app.renlevo.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.TrackTarget
import app.renlevo.desktop.scenes.SelectionState
import java.awt.datatransfer.StringSelection

// The pieces of the shared track row (scenes.LibraryTrackRow) that other rows reuse.

/**
 * The multi-selection of the track list around a row; a list that lets its rows be chosen
 * provides it, and rows outside one read null (never selected).
 */
val LocalSelectionContext: ProvidableCompositionLocal<SelectionState<String>?> =
    staticCompositionLocalOf { null }

/** A primary click on a row: [onClick] (the row's own reaction), then [onActivate]. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.clickTarget(onClick: () -> Unit, onActivate: () -> Unit): Modifier =
    onClick(onClick = { onClick(); onActivate() })

/**
 * A primary click on a row of a list with a multi-selection: with Shift held it reports
 * [TrackTarget.RANGE], with Ctrl (Cmd on the Mac) [TrackTarget.TOGGLE] to [onSelect]; a click
 * without either runs [onActivate].
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.selectionTarget(onSelect: (TrackTarget) -> Unit, onActivate: () -> Unit): Modifier =
    onClick(keyboardModifiers = { isShiftPressed }, onClick = { onSelect(TrackTarget.RANGE) })
        .onClick(keyboardModifiers = { !isShiftPressed && (isCtrlPressed || isMetaPressed) }, onClick = { onSelect(TrackTarget.TOGGLE) })
        .onClick(keyboardModifiers = { !isShiftPressed && !isCtrlPressed && !isMetaPressed }, onClick = onActivate)

/**
 * Makes the area a drag source of tracks: the dragged text holds one "[token]id" line for each
 * of [tracklist] (when it names more than one track) or for [trackId] alone, the form the
 * sidebar's drop targets read. While dragging, a small card shows [title] and [subtitle].
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun Modifier.trackDragSource(
    token: String,
    trackId: String,
    title: String,
    subtitle: String?,
    tracklist: List<String>? = null,
): Modifier {
    val measurer = rememberTextMeasurer()
    val colors = AppTheme.colors
    val ids = if (tracklist != null && tracklist.size > 1) tracklist else listOf(trackId)
    val label = if (ids.size > 1) "$title + ${ids.size - 1}" else title
    return dragAndDropSource(
        drawDragDecoration = {
            val width = 240.dp.toPx()
            val height = (if (subtitle.isNullOrBlank()) 32.dp else 46.dp).toPx()
            val pad = 10.dp.toPx()
            drawRoundRect(colors.surfaceElevated, size = Size(width, height), cornerRadius = CornerRadius(6.dp.toPx()))
            drawRoundRect(colors.accent, size = Size(3.dp.toPx(), height), cornerRadius = CornerRadius(2.dp.toPx()))
            val textWidth = (width - pad * 2).toInt().coerceAtLeast(0)
            val titleLayout = measurer.measure(
                label, Typography.label.copy(color = colors.textPrimary),
                overflow = TextOverflow.Ellipsis, maxLines = 1, constraints = Constraints(maxWidth = textWidth),
            )
            drawText(titleLayout, topLeft = Offset(pad, 7.dp.toPx()))
            if (!subtitle.isNullOrBlank()) {
                val subLayout = measurer.measure(
                    subtitle, Typography.caption.copy(color = colors.textSecondary),
                    overflow = TextOverflow.Ellipsis, maxLines = 1, constraints = Constraints(maxWidth = textWidth),
                )
                drawText(subLayout, topLeft = Offset(pad, 25.dp.toPx()))
            }
        },
        transferData = {
            DragAndDropTransferData(
                transferable = DragAndDropTransferable(StringSelection(ids.joinToString("\n") { token + it })),
                supportedActions = listOf(DragAndDropTransferAction.Copy),
            )
        },
    )
}

/**
 * A line of artist credits, "A, B & C": each credit with an artist id is a link reporting that
 * id to [onCreditClick]; one line, ellipsized.
 */
@Composable
fun OverflowText(
    lines: List<ArtistCredit>,
    style: TextStyle,
    color: Color,
    onCreditClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val text = buildAnnotatedString {
        lines.forEachIndexed { index, credit ->
            if (index > 0) append(if (index == lines.lastIndex) " & " else ", ")
            val id = credit.id
            if (id == null) {
                append(credit.name)
            } else {
                withLink(LinkAnnotation.Clickable(id) { onCreditClick(id) }) { append(credit.name) }
            }
        }
    }
    Text(text, modifier = modifier, style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** One line of text that acts as a link: underlined under the pointer, [onClick] on a press. */
@Composable
fun ClickableLine(text: String, style: TextStyle, color: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Text(
        text,
        modifier = modifier
            .hoverable(interaction)
            .pointerHoverIcon(PointerIcon.Hand)
            .onPress(onClick),
        style = style.copy(textDecoration = if (hovered) TextDecoration.Underline else TextDecoration.None),
        color = color,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A track title for a row: a trailing part in parentheses or brackets ("Song (Live)", "Song
 * [2011 Remaster]") is drawn dimmer and a little smaller than [fontSize], so the name itself
 * leads.
 */
fun buildTitle(title: String, color: Color, fontSize: TextUnit): AnnotatedString {
    val split = titleSuffixStart(title)
    return buildAnnotatedString {
        if (split <= 0) {
            append(title)
        } else {
            append(title.substring(0, split))
            val suffixSize = if (fontSize == TextUnit.Unspecified) fontSize else fontSize * 0.9f
            withStyle(SpanStyle(color = color.copy(alpha = color.alpha * 0.6f), fontSize = suffixSize)) {
                append(title.substring(split))
            }
        }
    }
}

/** Where the trailing "(…)" or "[…]" of [title] starts (with the space before it); -1 for none. */
internal fun titleSuffixStart(title: String): Int {
    val trimmed = title.trimEnd()
    val close = trimmed.lastOrNull() ?: return -1
    val open = when (close) {
        ')' -> '('
        ']' -> '['
        else -> return -1
    }
    val start = trimmed.lastIndexOf(open)
    // A title that is all suffix keeps its own weight.
    if (start <= 0 || trimmed.substring(0, start).isBlank()) return -1
    return if (trimmed[start - 1] == ' ') start - 1 else start
}

/** The soft frame under a row's small cover, which sets it off from the row's tint. */
fun Modifier.coverArtFrame(): Modifier = shadow(1.dp, RoundedCornerShape(Shapes.small))
