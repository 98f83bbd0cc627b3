package app.renlevo.desktop

import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.scenes.MenuItem
import kotlin.math.min

@Composable
fun rockboxDragSource(
    modifier: Modifier,
    payloadKind: String,
    label: String?,
    writeItems: String,
    artistForLookup: String? = null,
    artworkUrl: String? = null,
    multiItems: List<String>? = null,
): Modifier {
    // Without a label there is nothing to drag, so the modifier is returned unchanged.
    if (label == null) return modifier
    // A list of one or zero entries falls back to the label, so multi-item payloads only apply
    // when more than one item is dragged.
    val items = if (multiItems != null && multiItems.size > 1) multiItems
                else listOf(label)
    val measurer = rememberTextMeasurer()
    val colors = AppTheme.colors
    val bitmap = artworkUrl?.let { url -> ArtworkCache.decode(url, sizePx = 200) }
    // Rebuilt only when one of these drawing inputs changes; otherwise recompositions reuse the
    // same lambda.
    val decorate = remember(measurer, writeItems, artistForLookup, bitmap, colors) {
        { scope: DrawScope ->
            drawCard(measurer, writeItems, artistForLookup, bitmap, colors, scope)
        }
    }
    val makeDragData = remember(payloadKind, label, items, writeItems, artistForLookup, artworkUrl) {
        { offset: Offset ->
            createCardDragData(payloadKind, label, items, writeItems, artistForLookup, artworkUrl, offset)
        }
    }
    return modifier.dragAndDropSource(decorate, makeDragData)
}

private const val CardW = 280f

// Drag preview card: artwork (or a tinted placeholder) on the left, title and optional subtitle beside it.
private fun DrawScope.drawSidebarItem(
    measurer: TextMeasurer,
    label: String,
    subtitle: String?,
    artBitmap: ImageBitmap?,
    bg: Color,
    border: Color,
    textColor: Color,
    subTextColor: Color,
    accent: Color,
) {
    val pad = 8.dp.toPx()
    val cell = 40.dp.toPx()
    val radius = 10.dp.toPx()
    val stroke = 1.dp.toPx()
    val h = pad * 2f + cell
    // Width is at least the card height and at most CardW dp. At density 1, h is 56, so a 400 px
    // width gives a 280 px card and a 30 px width gives 56.
    val w = size.width.coerceAtLeast(h)
    val maxW = CardW.dp.toPx()
    val cardW = min(w, maxW)
    val corner = CornerRadius(radius, radius)
    drawRoundRect(bg, topLeft = Offset(0f, 0f), size = Size(cardW, h), cornerRadius = corner)
    drawRoundRect(border, topLeft = Offset(0f, 0f), size = Size(cardW, h), cornerRadius = corner, style = Stroke(width = stroke))

    val artX = pad
    val artY = pad
    if (artBitmap != null) {
        // Offsets are truncated to whole pixels, and the bitmap is scaled into the square cell
        // whatever its aspect.
        drawImage(artBitmap, dstOffset = IntOffset(artX.toInt(), artY.toInt()), dstSize = IntSize(cell.toInt(), cell.toInt()))
    } else {
        drawRoundRect(accent.copy(alpha = 0.25f), topLeft = Offset(artX, artY), size = Size(cell, cell), cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()))
    }

    val textX = pad + cell + pad
    // At least 1 keeps the text constraints valid on very narrow cards. For a 280 dp card, text
    // starts at 56 dp and gets 216 dp.
    val textMaxW = (cardW - textX - pad).coerceAtLeast(1f)
    val namePrimary = AnnotatedString(label)
    val nameStyle = TextStyle(color = textColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    val nameLayout = measurer.measure(
        text = namePrimary,
        style = nameStyle,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        constraints = Constraints(maxWidth = textMaxW.toInt()),
    )
    // A blank subtitle is skipped, so the name is centred on its own.
    val subLayout: TextLayoutResult? = subtitle?.takeIf { it.isNotBlank() }?.let { sub ->
        measurer.measure(
            text = AnnotatedString(sub),
            style = TextStyle(color = subTextColor, fontSize = 11.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            constraints = Constraints(maxWidth = textMaxW.toInt()),
        )
    }
    val totalTextH = nameLayout.size.height + (subLayout?.size?.height ?: 0)
    // Centres the one or two text lines vertically. If the text is taller than the card, this goes
    // negative and the text spills above it.
    val textY = (h - totalTextH) / 2f
    drawText(nameLayout, topLeft = Offset(textX, textY))
    subLayout?.let { drawText(it, topLeft = Offset(textX, textY + nameLayout.size.height)) }
}

private fun Modifier.withDragSource(
    label: String,
    subtitle: String?,
): Modifier {
    // Items without a subtitle are not draggable.
    if (subtitle == null) return this
    return this.dragAndDropSource { offset -> createPlainDragData(label, subtitle, offset) }
}

private fun sidebarContextMenuItems(
    onHide: ((SidebarItem) -> Unit)?,
    order: List<String>,
    hidden: List<String>,
    onShowAll: (() -> Unit)?,
    libraryDoctor: LibraryDoctorViewModel?,
    onOpenSettings: (() -> Unit)?,
    onShow: ((SidebarItem) -> Unit)?,
    libraryDoctorInSidebar: Boolean,
    target: SidebarItem?,
): List<MenuItem> = buildList {
    if (target != null && onHide != null && SidebarLayout.canHide(target, order, hidden)) {
        add(MenuItem.ToggleItem("Hide ${target.label}") { onHide(target) })
        add(MenuItem.Divider)
    }
    if (onHide != null && onShowAll != null) {
        val hiddenNames = hidden.toSet()
        add(
            MenuItem.SubmenuItem(
                "Show in Sidebar",
                SidebarLayout.orderedItems(order).map { item ->
                    // Checked means visible; toggling shows a hidden item or hides a visible one if allowed.
                    MenuItem.ChoiceItem(item.label, !hiddenNames.contains(item.name)) {
                        // hiddenNames is captured when the menu is built, so a click acts on the
                        // state the menu showed.
                        if (hiddenNames.contains(item.name)) {
                            onShow?.invoke(item)
                        } else if (SidebarLayout.canHide(item, order, hidden)) {
                            onHide(item)
                        }
                    }
                } + listOfNotNull(
                    libraryDoctor?.let { doctor ->
                        MenuItem.ChoiceItem("Library Doctor", libraryDoctorInSidebar) {
                            // Stores the inverse of the checked state shown. The doctor is closed
                            // only when it is being removed from the sidebar.
                            doctor.configStore.setBoolean("renlevo.libraryDoctor.showInSidebar", !libraryDoctorInSidebar)
                            if (libraryDoctorInSidebar) {
                                doctor.close()
                            }
                        }
                    }
                ),
            )
        )
    }
    if (onShowAll != null) {
        // The second argument is whether any item is hidden.
        add(MenuItem.ToggleItem("Show All Items", hidden.isNotEmpty()) { onShowAll() })
    }
    add(MenuItem.Divider)
    if (onOpenSettings != null) {
        add(MenuItem.ToggleItem("Sidebar Settings...") { onOpenSettings() })
    }
}
