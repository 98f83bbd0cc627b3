/*
 * Draws the genre browsing screen as a lazy vertical grid whose first item is a full-width header
 * and whose remaining items depend on state. Genres pass through two memoized steps: a
 * search-and-category filter producing the visible list, then GenreFilters.applyFilters producing
 * the nodes used in tree mode. An ordered when-chain picks one body: skeleton tiles, an error
 * panel, an empty panel, a no-match panel, tree rows or gradient tiles. The filter text is held in
 * local state rather than by the caller. GenreTile, SkeletonTile and StateMessage draw the
 * individual cells.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Genre
import app.renlevo.android.model.GenreCategory
import app.renlevo.android.model.GenreColors
import app.renlevo.android.model.GenreFilters
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

/** Minimum adaptive column width; also caps each tile's width. */
private val TileMinWidth = 170.dp

/**
 * Genres browse scene — a responsive grid of genre cards.
 *
 * Each card is a square gradient tile with the genre title bottom-left and the name and song
 * count under it, sized via adaptive columns so the grid reflows on resize. Supports a default
 * flat grid and an opt-in tree mode, a category selector and a filter field. Loading shows a
 * skeleton grid; an error shows the muted "Couldn't load genres" panel with a Retry action.
 */
@Composable
fun GenresScene(
    gridState: LazyGridState = rememberLazyGridState(),
    genres: List<Genre>,
    isLoading: Boolean,
    error: String?,
    onOpenGenre: (Genre) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    category: GenreCategory = GenreCategory.default(),
    onLabelClick: ((GenreCategory) -> Unit)? = null,
    treeViewEnabled: Boolean = false,
    genreSeparator: String = " - ",
    labelMode: String = "literal",
) {
    val colors = AppTheme.colors
    // Local remembered state that is never reported to the caller, so it resets to empty whenever
    // the scene leaves composition.
    var search by remember { mutableStateOf("") }

    // Recomputed only when genres, search text or category change, so typing re-filters while
    // unrelated recompositions reuse the last list.
    val visible = remember(genres, search, category) { GenreGrouping.filter(genres, search, category) }
    // Keyed on visible, so a search change flows through both steps; the result is read only by
    // the tree branch, though it is still computed while the flat grid shows.
    val filtered = remember(visible, treeViewEnabled, labelMode, genreSeparator) {
        GenreFilters.applyFilters(visible, treeViewEnabled, labelMode, genreSeparator)
    }

    // Adaptive columns fit as many 170dp-minimum columns as the padded width allows and share the
    // leftover width among them; a window too narrow for two still gets one column.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = TileMinWidth),
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        state = gridState,
        contentPadding = PaddingValues(
            start = Spacing.lg,
            top = Spacing.lg,
            end = Spacing.lg,
            bottom = Spacing.xxl,
        ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        // Header spans the full grid width.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "Genres",
                    style = Typography.headline(),
                    color = colors.textPrimary,
                )
                // The controls hide entirely while there are no genres, so the skeleton, error and
                // empty states show only the title; any search text typed earlier is kept and
                // applies again once genres arrive.
                if (genres.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    ) {
                        // Category selector, shown only when a handler is wired.
                        if (onLabelClick != null) {
                            // Passes the current category's label, every GenreCategory entry as
                            // options and a label mapper, and is handed onLabelClick, so the
                            // caller must feed the chosen category back through the category
                            // parameter.
                            PopupChip(
                                category.label,
                                GenreCategory.entries,
                                { it.label },
                                onLabelClick,
                            )
                        }
                        // Filter field.
                        FilterField(
                            value = search,
                            onValueChange = { search = it },
                            placeholder = "Filter genres…",
                        )
                    }
                }
            }
        }

        when {
            // Loading (and no cached genres yet) → responsive skeleton grid.
            isLoading && genres.isEmpty() -> {
                // Branch order matters: loading is tested before error, so loading with an error
                // and no genres still shows skeletons, and once genres exist neither loading nor
                // error applies and the cached list stays on screen during a refresh. Eighteen
                // placeholders give five rows at four columns (4, 4, 4, 4, 2).
                items(18) { SkeletonTile() }
            }

            // Error with no data → muted panel + Retry.
            error != null && genres.isEmpty() -> {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Shows the error text as the message, and the Retry button calls onRetry.
                    StateMessage(
                        icon = Icons.Filled.Category,
                        title = "Couldn't load genres",
                        message = error,
                        actionLabel = "Retry",
                        onAction = onRetry,
                    )
                }
            }

            // No data and not loading → empty.
            genres.isEmpty() -> {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Reached only when not loading and no error is set; the null label means no
                    // button is drawn.
                    StateMessage(
                        icon = Icons.Filled.Category,
                        title = "No genres",
                        message = null,
                        actionLabel = null,
                        onAction = {},
                    )
                }
            }

            // Search filtered everything out.
            visible.isEmpty() -> {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Here genres exist but visible is empty, which covers both a filter and a
                    // category that hide everything; the title quotes the raw search text.
                    StateMessage(
                        icon = Icons.Filled.Category,
                        title = "No genres match \"$search\"",
                        message = "Try a shorter filter.",
                        actionLabel = null,
                        onAction = {},
                    )
                }
            }

            // Tree mode: one full-width row per tree node.
            treeViewEnabled -> {
                // Each node takes a full grid line; a tap opens a genre only when the node carries
                // one, so nodes without a genre do nothing on tap.
                items(
                    count = filtered.size,
                    key = { "tree-${filtered[it].category}" },
                    span = { GridItemSpan(maxLineSpan) },
                ) { index ->
                    GenreTreeRow(filtered[index], 0) { node ->
                        node.genre?.let { onOpenGenre(it) }
                    }
                }
            }

            // Default: responsive grid of gradient tiles.
            else -> {
                // Keys join position and name, so index 3 named "Jazz" becomes "3-Jazz" and equal
                // names at different positions stay distinct. Tiles read from visible, not from
                // the tree nodes.
                items(
                    count = visible.size,
                    key = { "${it}-${visible[it].name}" },
                ) { index ->
                    val genre = visible[index]
                    GenreTile(genre = genre, onClick = { onOpenGenre(genre) })
                }
            }
        }
    }
}

/** A gradient genre card: square tile with the title bottom-left, name and song count underneath. */
@Composable
private fun GenreTile(genre: Genre, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // Remembered so hover tracking keeps its state across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Rebuilt only when the name changes. The start colour has the higher value (0.62 against
    // 0.45), and linearGradient runs from top-left to bottom-right by default, so each tile
    // darkens toward its bottom-right corner.
    val gradient = remember(genre.name) {
        Brush.linearGradient(
            listOf(
                Color.hsv(GenreColors.startHue(genre.name), 0.7f, 0.62f),
                Color.hsv(GenreColors.endHue(genre.name), 0.6f, 0.45f),
            ),
        )
    }

    // widthIn comes before fillMaxWidth, so the column fills its cell only up to 170dp; a 200dp
    // cell gets a 170dp tile with 30dp left empty.
    Column(
        modifier = Modifier
            // Cap tile width at the adaptive tile minimum so the gradient can't stretch
            // across a wide window; the grid gutter (Arrangement.spacedBy) spaces tiles.
            .widthIn(max = TileMinWidth)
            .fillMaxWidth()
            .hoverable(interaction)
            .onPress(onClick),
    ) {
        // Clip precedes background so the gradient takes the rounded corners; the border uses the
        // same shape and draws over it, and the trailing padding insets only the title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(Shapes.md))
                .background(gradient)
                // Rim picks up on hover.
                .border(
                    1.dp,
                    if (hovered) colors.textPrimary.copy(alpha = 0.25f) else Color.Transparent,
                    RoundedCornerShape(Shapes.md),
                )
                .padding(Spacing.md),
            contentAlignment = Alignment.BottomStart,
        ) {
            // The in-tile title may wrap to two lines before it is ellipsized.
            Text(
                text = genre.name,
                style = Typography.title,
                color = Color.White, // high contrast over the gradient
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Name and song count outside the tile.
        Column(modifier = Modifier.padding(start = 2.dp, top = 6.dp)) {
            // The same name again, held to one line beneath the tile.
            Text(
                text = genre.name,
                style = Typography.body,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The caption row appears only when songCountLabel returns a non-null label; otherwise
            // the name line stands alone.
            GenreGrouping.songCountLabel(genre.songCount)?.let { count ->
                Text(
                    text = count,
                    style = Typography.caption,
                    color = colors.textSecondary,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Loading placeholder matching [GenreTile]'s shape. */
@Composable
private fun SkeletonTile() {
    val colors = AppTheme.colors
    // Uses the same width cap as GenreTile so skeleton columns line up with the real tiles.
    Column(
        modifier = Modifier.widthIn(max = TileMinWidth),
        verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
    ) {
        // Square block matching the tile's aspect ratio and corner radius.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(Shapes.md))
                .background(colors.surface),
        )
        // A bar 10dp tall at 60% of the width stands in for the name line.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .height(10.dp)
                .clip(RoundedCornerShape(Shapes.xs))
                .background(colors.surface),
        )
    }
}

/** Muted centered panel for empty / error states, with an optional action. */
@Composable
private fun StateMessage(
    icon: ImageVector,
    title: String,
    message: String?,
    actionLabel: String?,
    onAction: () -> Unit,
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // A null contentDescription leaves the icon decorative, so the title carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.textTertiary)
        Text(title, style = Typography.title, color = colors.textPrimary)
        message?.let {
            Text(it, style = Typography.bodySmall, color = colors.textSecondary)
        }
        // The button is drawn only with a label; the empty and no-match panels pass a no-op
        // onAction with a null label, so it is never bound.
        if (actionLabel != null) {
            Box(modifier = Modifier.padding(top = Spacing.xs)) {
                primaryButton(actionLabel, onAction)
            }
        }
    }
}
