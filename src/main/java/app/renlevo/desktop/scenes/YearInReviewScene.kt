/*
 * Shows a year-in-review summary as a modal overlay: a dimmed full-window backdrop with a centred
 * sheet that pages through five fixed slides. YearInReviewScene wraps the sheet in
 * DesktopTextScaleReset. The sheet holds two pieces of state. `pageIndex` (0..4) is changed by the
 * arrow keys or the chevron buttons and picks which slide is drawn. `exportPath` is filled in the
 * background when an export callback is given, and the Share button stays inert until it is set.
 * Each slide draws into SlideCard, a 9:16 gradient card that can show blurred artwork behind its
 * content.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.system.DesktopTextScaleReset

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The sizing code below uses MaxWidth and MaxHeight as lower bounds, not upper ones. Margin is the
 * gap kept on each side of the sheet when the window allows it.
 */
private val PreferredWidth = 600.dp
private val PreferredHeight = 900.dp
private val MaxWidth = 520.dp
private val MaxHeight = 760.dp
private val Margin = 48.dp
/**
 * Used only by SlideCard; the sheet itself takes its corner from AppShapes.large.
 */
private val CornerRadius = 24.dp

/**
 * The public entry point. When `artwork` is null, slides show only their gradients. When
 * `onExport` is null, there is no Share button and no export file is built. `onClose` is only
 * invoked on Escape or Done; the overlay never removes itself.
 */
@Composable
fun YearInReviewScene(
    data: YearInReviewData,
    onClose: () -> Unit,
    artwork: (@Composable (imageUrl: String, modifier: Modifier) -> Unit)? = null,
    onExport: ((Path) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The sheet is always rendered inside DesktopTextScaleReset, whatever text size the caller
    // has.
        DesktopTextScaleReset {
            YearInReviewSheet(
                data = data,
                onClose = onClose,
                artwork = artwork,
                onExport = onExport,
                modifier = modifier,
            )
        }
}

/**
 * Owns all paging and export state for one display of the overlay. The header, body and footer all
 * read the same `pageIndex`.
 */
@Composable
private fun YearInReviewSheet(
    data: YearInReviewData,
    onClose: () -> Unit,
    artwork: (@Composable (imageUrl: String, modifier: Modifier) -> Unit)?,
    onExport: ((Path) -> Unit)?,
    modifier: Modifier,
) {
    val colors = AppTheme.colors
    // Kept without a key, so a recomposition with a different `data.year` keeps the current slide
    // rather than returning to the cover.
    var pageIndex by remember { mutableStateOf(0) }
    // Keyed on the year, so a new year starts again at null and the Share button is disabled until
    // that year's file is ready.
    var exportPath by remember(data.year) { mutableStateOf<Path?>(null) }

    // Prepare the share file off the main thread; the Share button stays disabled until it is ready.
    LaunchedEffect(data.year) {
        // Without an export callback nothing is built, and `exportPath` stays null for the life of
        // this year.
        if (onExport == null) return@LaunchedEffect
        // The effect is keyed only on `data.year`. Theme colours are captured when it starts, so a
        // later colour change does not rebuild the file.
        exportPath = withContext(Dispatchers.IO) {
            buildExportPath(
                data,
                colors.textHighlight,
                colors.textMuted,
            )
        }
    }

    // Focus is requested once at first composition, so the arrow and Escape keys work without a
    // click. Any exception from requestFocus is dropped; at worst, keyboard navigation is lost.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }

    // BoxWithConstraints exposes the window's `maxWidth` and `maxHeight` for the sheet sizing.
    // Only KeyDown events are handled, and returning true consumes the key so it does not reach
    // other handlers.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionRight -> {
                        // 4 is the last slide index, matching the "/ 5" counter and the `else`
                        // branch that draws ClosingSlide. Pressing Right on the last slide leaves
                        // it there but still consumes the key.
                        pageIndex = (pageIndex + 1).coerceAtMost(4); true
                    }
                    Key.DirectionLeft -> {
                        // Clamped at the cover, so Left on slide 0 is consumed and does nothing.
                        pageIndex = (pageIndex - 1).coerceAtLeast(0); true
                    }
                    Key.Escape -> {
                        onClose(); true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Preferred size, limited to the window minus margins, but never below the smaller of the minimum and the window.
        val width = PreferredWidth.coerceAtMost((maxWidth - Margin * 2).coerceAtLeast(0.dp))
            .coerceAtLeast(MaxWidth.coerceAtMost(maxWidth))
        // The floor is applied last, so it wins over the margin limit. For a 1000×700 dp window,
        // width is 600 (capped at 904, floor 520). Height is 900 capped to 604, then raised to the
        // floor min(760, 700) = 700, so the sheet fills the window height with no margin.
        val height = PreferredHeight.coerceAtMost((maxHeight - Margin * 2).coerceAtLeast(0.dp))
            .coerceAtLeast(MaxHeight.coerceAtMost(maxHeight))

        // Header and footer take their natural height, and the body gets the remaining space
        // through `weight(1f)`.
        Column(
            modifier = Modifier
                .size(width, height)
                .clip(RoundedCornerShape(AppShapes.large))
                .background(colors.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: title + slide indicator + close
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingMedium),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
            ) {
                Text(text = "Year in Review", style = Typography.titleMedium, color = colors.textPrimary)
                // An empty weighted Box pushes the counter and the Done button to the right edge.
                Box(modifier = Modifier.weight(1f))
                // The counter is 1-based, so index 0 reads "1 / 5".
                Text(
                    text = "${pageIndex + 1} / 5",
                    style = Typography.labelLarge,
                    color = colors.textSecondary,
                )
                // Done calls the same `onClose` as Escape.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.medium))
                        .background(colors.card)
                        .onPress(onClick = onClose)
                        .padding(horizontal = Dimens.spacingLarge, vertical = 8.dp),
                ) {
                    Text(text = "Done", style = Typography.titleMedium, color = colors.textPrimary)
                }
            }
            Hairline()

            // Body: current slide
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(Dimens.spacingLarge),
                contentAlignment = Alignment.Center,
            ) {
                // Every index outside 0..3 falls to ClosingSlide. The key handler and the chevrons
                // keep `pageIndex` within 0..4.
                when (pageIndex) {
                    0 -> CoverSlide(data.year)
                    1 -> TopArtistSlide(data, artwork)
                    2 -> TopTrackSlide(data, artwork)
                    3 -> TotalsSlide(data)
                    else -> ClosingSlide()
                }
            }
            Hairline()

            // Footer: prev / next + share
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingMedium),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
            ) {
                // ChevronButton attaches its click only when enabled, so this decrement runs only
                // while `pageIndex > 0` and can never go below 0.
                ChevronButton(
                    icon = Icons.Filled.ChevronLeft,
                    description = "Previous slide",
                    enabled = pageIndex > 0,
                    onClick = { pageIndex -= 1 },
                )
                // Likewise, the increment runs only while `pageIndex < 4`.
                ChevronButton(
                    icon = Icons.Filled.ChevronRight,
                    description = "Next slide",
                    enabled = pageIndex < 4,
                    onClick = { pageIndex += 1 },
                )
                // Pushes the Share button to the right edge, away from the chevrons.
                Box(modifier = Modifier.weight(1f))
                if (onExport != null) {
                    // Copied to a local val so the null check and the click lambda both see the
                    // same non-null path.
                    val path = exportPath
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(AppShapes.medium))
                            .background(if (path != null) colors.accent else colors.accent.copy(alpha = 0.35f))
                            .then(
                                if (path != null) {
                                    Modifier.onPress(onClick = { onExport(path) })
                                } else {
                                    Modifier
                                }
                            )
                            .padding(horizontal = Dimens.spacingLarge, vertical = 8.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // No content description, because the "Share" text beside the icon
                            // already labels it.
                            Icon(
                                imageVector = Icons.Filled.IosShare,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Color.Black,
                            )
                            Text(
                                text = "Share",
                                style = Typography.titleMedium,
                                color = Color.Black,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 1 dp full-width divider in the card colour, placed between the header, body and footer.
 */
@Composable
private fun Hairline() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(AppTheme.colors.card),
    )
}

/**
 * A disabled button stays visible but has no press handler, and its icon switches to the secondary
 * text colour.
 */
@Composable
private fun ChevronButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.small))
            .background(colors.card)
            .then(if (enabled) Modifier.onPress(onClick = onClick) else Modifier)
            .padding(horizontal = Dimens.spacingSmall, vertical = 4.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = if (enabled) colors.textPrimary else colors.textSecondary,
        )
    }
}

/**
 * Draws a 9:16 card clipped to CornerRadius and filled with `brush`. Artwork is drawn only when
 * both the lambda and the URL are non-null. It is blurred by 30 dp at 55% alpha and placed first,
 * so the padded content Box paints over it.
 */
@Composable
private fun SlideCard(
    brush: Brush,
    artworkUrl: String? = null,
    artwork: (@Composable (imageUrl: String, modifier: Modifier) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .aspectRatio(0.5625f) // 9:16
            .clip(RoundedCornerShape(CornerRadius))
            .background(brush),
    ) {
        if (artwork != null && artworkUrl != null) {
            artwork(
                artworkUrl,
                Modifier.fillMaxSize().blur(30.dp).alpha(0.55f),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(Dimens.spacingXLarge),
        ) {
            content()
        }
    }
}

// --- Slides ---

@Composable
private fun CoverSlide(year: Int) {
    val colors = AppTheme.colors
    SlideCard(
        brush = Brush.verticalGradient(listOf(colors.accent, Color.Black)),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The equal-weight spacers above and below centre the three title lines in the card,
            // leaving the brand label at the bottom.
            Spacer(Modifier.weight(1f))
            Text(
                text = "Your",
                style = AppTypography.displaySmall,
                color = Color.White.copy(alpha = 0.85f),
            )
            Text(
                text = year.toString(),
                style = AppTypography.displayLarge,
                color = Color.White,
            )
            Text(
                text = "in Music",
                style = AppTypography.displaySmall,
                color = Color.White.copy(alpha = 0.85f),
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "RenleVo",
                style = AppTypography.labelSmall,
                color = Color.White.copy(alpha = 0.6f),
                modifier = Modifier.padding(bottom = Dimens.spacingMedium),
            )
        }
    }
}

/**
 * Passes `data.topArtistLabel` as the artwork image URL. When `topArtistName` is null,
 * HighlightSlide shows its empty message instead.
 */
@Composable
private fun TopArtistSlide(data: YearInReviewData, artwork: (@Composable (String, Modifier) -> Unit)?) {
    val colors = AppTheme.colors
    SlideCard(
        brush = Brush.linearGradient(listOf(colors.accentStart, colors.accentEnd)),
        artworkUrl = data.topArtistLabel,
        artwork = artwork,
    ) {
        HighlightSlide(
            title = "TOP ARTIST",
            main = data.topArtistName,
            sub = null,
            plays = data.topArtistPlays,
            empty = "Listen more to see your top artist next year.",
        )
    }
}

/**
 * A blank `topTrackArtist` is turned into null, so no empty subtitle line is drawn.
 */
@Composable
private fun TopTrackSlide(data: YearInReviewData, artwork: (@Composable (String, Modifier) -> Unit)?) {
    val colors = AppTheme.colors
    SlideCard(
        brush = Brush.linearGradient(
            listOf(colors.accentEnd, Color.Black.copy(alpha = 0.85f)),
        ),
        artworkUrl = data.topTrackLabel,
        artwork = artwork,
    ) {
        HighlightSlide(
            title = "TOP TRACK",
            main = data.topTrackName,
            sub = data.topTrackArtist?.takeIf { it.isNotBlank() },
            plays = data.topTrackPlays,
            empty = "No top track to show yet.",
        )
    }
}

/**
 * When `main` is null, `sub` and `plays` are ignored, and "No data yet" plus `empty` are shown
 * instead. A null `plays` hides only the play-count line. The two weighted spacers centre the
 * block between the title and the bottom of the card.
 */
@Composable
private fun HighlightSlide(
    title: String,
    main: String?,
    sub: String?,
    plays: Int?,
    empty: String,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = AppTypography.titleSmall,
            color = Color.White.copy(alpha = 0.7f),
        )
        Spacer(Modifier.weight(1f))
        if (main != null) {
            Text(
                text = main,
                style = AppTypography.titleLarge,
                color = Color.White,
                textAlign = TextAlign.Center,
                maxLines = 3,
            )
            sub?.let {
                Text(
                    text = it,
                    style = AppTypography.bodyMedium,
                    color = Color.White.copy(alpha = 0.85f),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    modifier = Modifier.padding(top = Dimens.spacingTiny),
                )
            }
            plays?.let {
                Text(
                    text = "$it plays",
                    style = AppTypography.bodyMedium,
                    color = Color.White.copy(alpha = 0.8f),
                    modifier = Modifier.padding(top = Dimens.spacingSmall),
                )
            }
        } else {
            Text(
                text = "No data yet",
                style = AppTypography.bodyLarge,
                color = Color.White.copy(alpha = 0.7f),
            )
            Text(
                text = empty,
                style = AppTypography.labelSmall,
                color = Color.White.copy(alpha = 0.55f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = Dimens.spacingSmall),
            )
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Shows summary statistics over a fixed dark-to-accent vertical gradient.
 */
@Composable
private fun TotalsSlide(data: YearInReviewData) {
    val colors = AppTheme.colors
    SlideCard(
        brush = Brush.verticalGradient(
            listOf(Color(0xFF1A1A2E), colors.accentStart.copy(alpha = 0.7f)),
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "BY THE NUMBERS",
                style = AppTypography.titleSmall,
                color = Color.White.copy(alpha = 0.7f),
            )
            Spacer(Modifier.weight(1f))
            // Integer division truncates. For example, 5399 seconds shows "1" hour, and anything
            // under 3600 seconds shows "0".
            StatBlock("${data.totalSeconds / 3600}", "hours of music")
            StatBlock("${data.uniqueTracks}", "unique tracks")
            // The artist count is hidden when it is 0 or negative, while tracks and hours are
            // always shown.
            if (data.uniqueArtists > 0) StatBlock("${data.uniqueArtists}", "unique artists")
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * A value line over a dimmer label, with vertical padding separating the stacked blocks.
 */
@Composable
private fun StatBlock(value: String, label: String) {
    Column(
        modifier = Modifier.padding(vertical = Dimens.spacingSmall),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = value, style = AppTypography.headlineSmall, color = Color.White)
        Text(
            text = label,
            style = AppTypography.bodyMedium,
            color = Color.White.copy(alpha = 0.75f),
        )
    }
}

/**
 * With `startY` at positive infinity and `endY` at 0, the gradient runs from the bottom edge up.
 * It is black at the bottom and fades to the translucent accent at the top.
 */
@Composable
private fun ClosingSlide() {
    val colors = AppTheme.colors
    SlideCard(
        brush = Brush.verticalGradient(
            listOf(
                Color.Black,
                colors.accent.copy(alpha = 0.65f),
            ),
            startY = Float.POSITIVE_INFINITY,
            endY = 0f,
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            Text(
                text = "RenleVo",
                style = AppTypography.displaySmall,
                color = Color.White,
            )
            Spacer(Modifier.weight(1f))
        }
    }
}
