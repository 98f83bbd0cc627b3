package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.tileClickable

// The sizing of the library's tile grids and the small controls on their tiles.

/** How large grid tiles draw: the "larger grid artwork" setting picks [LARGE]. */
enum class GridTileSize(val scale: Float) {
    REGULAR(1f),
    LARGE(1.25f),
}

/** The tile size of the grids below; the screen host provides it from the settings. */
val LocalGridTileSize = staticCompositionLocalOf { GridTileSize.REGULAR }

/** The pixel size a tile asks its cover art in; a cover lambda reads it to pick the request size. */
val LocalCoverArtSize = staticCompositionLocalOf { 300 }

@Composable
fun currentGridTileSize(): GridTileSize = LocalGridTileSize.current

/** The tile size the adaptive columns follow. */
@Composable
fun adaptiveCellsDefaults(): GridTileSize = currentGridTileSize()

/** Columns at least [minSize] wide (grown for larger tiles), as many as fit. */
fun adaptiveCells(minSize: Dp, size: GridTileSize): GridCells = GridCells.Adaptive(minSize * size.scale)

/** The name and the caption style under a tile of [size]. */
fun tileTextStyles(size: GridTileSize): Pair<TextStyle, TextStyle> = when (size) {
    GridTileSize.REGULAR -> Typography.itemTitle to Typography.itemSubtitle
    GridTileSize.LARGE -> Typography.titleSmall to Typography.body
}

/** Has the cover art drawn in [content] asked for at [px] pixels. */
@Composable
fun ProvideCoverArtSize(px: Int, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalCoverArtSize provides px, content = content)
}

/** A round accent button with [icon], sitting on a tile's cover (the play button of an artist). */
@Composable
fun AccentIconButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    WithTooltip(description) {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(colors.accent).tileClickable(onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = description, modifier = Modifier.size(20.dp), tint = colors.onAccent)
        }
    }
}

/**
 * The context menu of a tile that playlists can be made from: "Create Playlist from This
 * Artist" (enabled by [isEnabled]), "Create Playlist from Filter" and "Add to Playlist…" (given
 * the [plural] kind of item); each only when its handler is given. Without any, [content] is
 * drawn bare.
 */
@Composable
fun SmartListContextMenuArea(
    plural: String,
    isEnabled: Boolean,
    onAddToPlaylist: ((String) -> Unit)?,
    onCreatePlaylistFromFilter: (() -> Unit)?,
    onCreatePlaylistFromArtist: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val items = buildList {
        onCreatePlaylistFromArtist?.let { add(MenuItem.ToggleItem("Create Playlist from This Artist", isEnabled, it)) }
        onCreatePlaylistFromFilter?.let { add(MenuItem.ToggleItem("Create Playlist from Filter", onClick = it)) }
        onAddToPlaylist?.let { add(MenuItem.ToggleItem("Add to Playlist…") { it(plural) }) }
    }
    if (items.isEmpty()) {
        content()
    } else {
        contextMenuArea({ items }, content = content)
    }
}

/** A row of pills, one per entry of [entries], the [selected] one filled with the accent. */
@Composable
fun <T> TabSelector(entries: List<T>, selected: T, labelOf: (T) -> String, onSelect: (T) -> Unit) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.clip(RoundedCornerShape(Shapes.chipRadius)).background(colors.surfaceVariant).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        entries.forEach { entry ->
            val on = entry == selected
            Text(
                labelOf(entry),
                color = if (on) colors.onAccent else colors.textSecondary,
                style = Typography.labelLarge,
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.chipRadius))
                    .background(if (on) colors.accent else colors.surfaceVariant)
                    .tileClickable { onSelect(entry) }
                    .padding(horizontal = Spacing.medium, vertical = Spacing.xs),
            )
        }
    }
}
