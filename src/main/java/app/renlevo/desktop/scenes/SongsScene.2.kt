package app.renlevo.desktop.scenes

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.EqualizerSpec
import app.renlevo.android.model.ExplicitStatus
import app.renlevo.android.model.PlayCountFormat
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackMarker
import app.renlevo.android.model.TrackTarget
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.ActiveKeysLocal
import app.renlevo.desktop.ClickableLine
import app.renlevo.desktop.PressedKeysLocal
import app.renlevo.desktop.LocalSelectionContext
import app.renlevo.desktop.OverflowText
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.buildTitle
import app.renlevo.desktop.clickTarget
import app.renlevo.desktop.coverArtFrame
import app.renlevo.desktop.onPress
import app.renlevo.desktop.selectionTarget
import app.renlevo.desktop.trackDragSource

// When set, track rows show their play count.
val LocalCompactLayout: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

// Fallback for a row's isEqualizerActive when the caller passes none.
val LocalShowHeader = compositionLocalOf { false }

// When set, rows that aren't downloaded hide their download button.
val CompactRowLocal: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/**
 * One track row. It shows a playing indicator and cover when [coverContent] is given, otherwise a
 * track-number column with an optional marker. Then come the title, artist and album lines,
 * followed by the trailing rating, favorite, download, play count and duration.
 */
@Composable
fun LibraryTrackRow(
    track: Track,
    index: Int,
    isPlaying: Boolean,
    onClick: () -> Unit,
    coverContent: (@Composable (coverId: String?, modifier: Modifier) -> Unit)? = null,
    isEqualizerActive: Boolean? = null,
    showArtist: Boolean = true,
    isFavorite: Boolean = false,
    onFavoriteClick: (() -> Unit)? = null,
    isCurrent: Boolean = false,
    onRowClick: () -> Unit = {},
    rating: Int = 0,
    isDownloaded: Boolean = false,
    onDownloadClick: (() -> Unit)? = null,
    // When non-null and the track has an artist id, the artist line is
    // clickable and reports the track.
    onArtistClick: ((Track) -> Unit)? = null,
    // When non-null and the track credits more than one artist, the
    // credit line is shown instead, each name reporting itself here.
    onCreditClick: ((String) -> Unit)? = null,
    // Replaces the rendered title WITHOUT touching [track.title] — the
    // drag source still carries the original.
    titleOverride: String? = null,
    // Caps the title's lines (ellipsized past).
    maxTitleLines: Int = 1,
    // Adds the album as a dimmer line under the artist line.
    showAlbum: Boolean = false,
    // Dims the title and shows a skip glyph beside it.
    isSkipped: Boolean = false,
    // Tracks whose ids ride along with the row's drag source.
    groupTracks: List<Track>? = null,
    // When non-null, Ctrl and Shift clicks change the list's multi-selection through this callback.
    onSelect: ((TrackTarget) -> Unit)? = null,
    // A marker shown before the track number. NONE = plain track row.
    marker: TrackMarker = TrackMarker.NONE,
    // Part of the list's multi-selection; by default read from the enclosing list's selection.
    isSelected: Boolean = LocalSelectionContext.current?.isSelected(track.id) == true,
) {
    val colors = AppTheme.colors
    val rowInteractionSource = remember { MutableInteractionSource() }
    // Row hover also drives the fade of the favorite and download glyphs, not just the background.
    val isHovered by rowInteractionSource.collectIsHoveredAsState()
    // Pressed tracks are dimmed.
    val isPressed = PressedKeysLocal.current.contains(track.id)
    // Highlighted = pressed OR part of a multi-selection; passed to the
    // click activation.
    val highlighted = isPressed || isSelected
    // The order sets the priority: the selection's tint wins over the current track's, that one
    // over hover, and hover over playing. With none of them, the dark theme stays transparent
    // while the light theme paints the plain background.
    val rowBg = when {
        isSelected -> colors.selection
        isCurrent -> colors.accent.copy(alpha = 0.12f)
        isHovered -> colors.textTertiary.copy(alpha = 0.06f)
        isPlaying -> colors.accent.copy(alpha = 0.1f)
        else -> if (colors.isDark) Color.Transparent else colors.background
    }
    // Pressed rows drop to 0.4 alpha. Clipping before the background rounds the tint's corners.
    val baseModifier = Modifier
        .fillMaxWidth()
        .alpha(if (isPressed) 0.4f else 1f)
        .clip(RoundedCornerShape(Shapes.small))
        .background(rowBg)
    // The drag source always carries [track.title] and [track.artist], never [titleOverride]. The
    // tracklist is null when [groupTracks] is null. Hover tracking is chained after it.
    val rowWithDrag = baseModifier.trackDragSource(
        token = "nb.track:", trackId = track.id,
        title = track.title, subtitle = track.artist,
        tracklist = groupTracks?.map { it.id },
    )
        .hoverable(rowInteractionSource)
    // Rows of a list with a selection report Ctrl and Shift clicks to [onSelect]; plain rows take
    // [onRowClick]. Both route the activation through the highlight state.
    val rowClickModifier = if (onSelect != null) {
        // With a selection handler present, [onRowClick] is never wired, so these rows respond
        // to a plain click only through the activation path.
        Modifier.selectionTarget(onSelect) { onActivate(highlighted, onClick) }
    } else {
        Modifier.clickTarget(onClick = onRowClick) {
            onActivate(highlighted, onClick)
        }
    }
    val baseRowModifier = rowWithDrag.then(rowClickModifier)
    // Padding comes after the click, drag and background modifiers, so the padded margin is still
    // clickable, hoverable and tinted.
    val containerModifier = baseRowModifier.padding(
        horizontal = Spacing.horizontalPadding,
        vertical = 6.dp,
    )
    // Playing wins over skipped for the title color.
    val titleColor = if (isPlaying) colors.textPrimary
    else if (isSkipped) colors.textSecondary
    else colors.textTertiary
    val durationColor = tint(colors, colors.isDark)

    // A null artist or album becomes empty, which hides that line below.
    val artistStr = track.artist.orEmpty()
    val albumStr = track.album.orEmpty()
    val primaryTitle = titleOverride ?: track.title

    Row(
        modifier = containerModifier,
        horizontalArrangement = Arrangement.spacedBy(Spacing.rowSpacing()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (coverContent != null) {
            // Playing indicator slot ahead of the cover.
            Box(
                modifier = Modifier.width(22.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (isPlaying) {
                    // A passed [isEqualizerActive] wins; only a null falls back to
                    // [LocalShowHeader].
                    NowPlayingEqualizer(isEqualizerActive ?: LocalShowHeader.current, 14.dp, colors.accent)
                }
            }
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .coverArtFrame()
                    .clip(RoundedCornerShape(Shapes.small))
                    .background(colors.surface),
            ) {
                // The cover id may be null; the slot still renders and fills the 40 dp frame.
                coverContent(track.coverArtId, Modifier.fillMaxSize())
            }
        } else {
            // Track number column, widened to hold the marker when there is one.
            Box(
                modifier = if (marker == TrackMarker.NONE) Modifier
                else Modifier.width(40.dp + TrackMarkerWidth),
            ) {
                if (marker != TrackMarker.NONE) {
                    TrackMarkerIcon(
                        marker,
                        TrackMarkerIconSize,
                        TrackMarkerIconTint,
                        Modifier.align(Alignment.CenterStart),
                    )
                }
                // With a marker, the 40 dp number box is pinned to the end of the widened column,
                // so the marker occupies the leading [TrackMarkerWidth].
                Box(
                    modifier = Modifier
                        .then(
                            if (marker == TrackMarker.NONE) Modifier
                            else Modifier.align(Alignment.CenterEnd)
                        )
                        .width(40.dp)
                        .testTag("track-number-column"),
                    contentAlignment = Alignment.Center,
                ) {
                    // In the cover layout the playing indicator has its own slot; here it replaces
                    // the number while the track plays.
                    if (isPlaying) {
                        NowPlayingEqualizer(isEqualizerActive ?: LocalShowHeader.current, 14.dp, colors.accent)
                    } else {
                        // Falls back to the 1-based list position, e.g. index 4 with no track
                        // number shows "5".
                        Text(
                            (track.trackNumber ?: (index + 1)).toString(),
                            color = if (isPlaying) colors.textPrimary else colors.textSecondary,
                            style = Typography.bodySmall
                                .copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Title line: the title takes what it needs (not filling), so the
            // badge and skip glyph sit right after it.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The title ellipsizes after [maxTitleLines] lines. The style's font size is also
                // handed to buildTitle.
                Text(
                    buildTitle(
                        primaryTitle,
                        titleColor,
                        Typography.titleMedium.fontSize,
                    ),
                    modifier = Modifier.weight(1f, fill = false),
                    color = titleColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = maxTitleLines,
                    style = Typography.titleMedium,
                )
                ExplicitStatusBadge(
                    track.explicitStatus,
                    height = 13.dp,
                )
                if (isSkipped) {
                    Icon(
                        Icons.Filled.SkipNext,
                        "Skipped when the album plays",
                        modifier = Modifier.size(13.dp),
                        tint = colors.textSecondary,
                    )
                }
            }
            // The artist line: the full credit line for multi-artist
            // tracks, a clickable name, or plain text.
            if (showArtist && artistStr.isNotEmpty()) {
                val credits = track.creditLine
                // A credit line with a single entry falls through to the artist click or to plain
                // text. This branch runs only when the artist string is non-empty, so a track with
                // credits but no artist shows no artist line.
                if (onCreditClick != null && credits.size > 1) {
                    OverflowText(
                        lines = credits,
                        style = Typography.bodySmall,
                        color = colors.textMuted,
                        onCreditClick = onCreditClick,
                    )
                } else if (onArtistClick != null && track.artistId != null) {
                    ClickableLine(
                        text = artistStr,
                        style = Typography.bodySmall,
                        color = colors.textMuted,
                        onClick = { onArtistClick(track) },
                    )
                } else {
                    Text(
                        text = artistStr,
                        color = colors.textMuted,
                        style = Typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            if (showAlbum && albumStr.isNotEmpty()) {
                Text(
                    text = albumStr,
                    color = colors.textSecondary,
                    style = Typography.labelSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // User rating — up to five filled stars; absent when unrated.
        if (rating > 0) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Ratings above five are capped, e.g. 7 shows five stars; zero or a negative
                // rating shows none.
                repeat(rating.coerceAtMost(5)) { _ ->
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = colors.textPrimary,
                    )
                }
            }
        }
        // Favorite toggle: an accent heart when set, otherwise faded by the
        // row's and the button's hover state.
        if (onFavoriteClick != null) {
            // Because it is remembered inside the conditional, this hover state resets whenever
            // [onFavoriteClick] switches between null and non-null.
            val favoriteInteraction = remember { MutableInteractionSource() }
            val favoriteHovered by favoriteInteraction.collectIsHoveredAsState()
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(Shapes.small))
                    .hoverable(favoriteInteraction)
                    .onPress(onFavoriteClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (isFavorite) "Unfavorite" else "Favorite",
                    modifier = Modifier.size(14.dp),
                    tint = if (isFavorite) {
                        // Only the unset heart is faded; the accent heart keeps full alpha.
                        colors.accent
                    } else colors.textTertiary
                        .copy(HoverBarBottom(isHovered, favoriteHovered)),
                )
            }
        }
        // Download status: a dimmed glyph when the track sits in a folder
        // that is not connected; otherwise the downloaded glyph, or a
        // download button unless [CompactRowLocal] hides it.
        val inPlaylist = ActiveKeysLocal.current.contains(track.id)
        val compactLayout = CompactRowLocal.current
        // The not-connected glyph takes precedence: it shows even when [isDownloaded] is true, and
        // it carries no click.
        if (inPlaylist) {
            Icon(
                Icons.Filled.DownloadForOffline,
                "Downloaded to a folder that is not connected",
                modifier = Modifier.size(14.dp).alpha(0.4f),
                tint = colors.textSecondary,
            )
        } else if (isDownloaded || (onDownloadClick != null && !compactLayout)) {
        // This branch is reached only when the track is downloaded, or when a download callback
        // exists and the compact flag is off. Under [CompactRowLocal] a downloaded track still
        // shows its glyph.
        val dlInteraction = remember { MutableInteractionSource() }
        val dlHovered by dlInteraction.collectIsHoveredAsState()
        // The glyph is clickable only for a track that is not yet downloaded and has a callback.
        // The fade applies just to the tertiary tint, so the downloaded accent stays at full
        // strength.
        Icon(
        if (isDownloaded) Icons.Filled.DownloadForOffline
        else Icons.Outlined.CloudDownload,
        if (isDownloaded) "Downloaded" else "Download",
                modifier = Modifier.size(14.dp)
                    .hoverable(dlInteraction).then(
            if (!isDownloaded && onDownloadClick != null) Modifier.onPress(onDownloadClick) else Modifier
        ),
        tint = if (isDownloaded) colors.accent else colors.textTertiary
        .copy(HoverBarBottom(isHovered, dlHovered)))
        }
        // Play count, only when [LocalCompactLayout] is set.
        if (LocalCompactLayout.current) {
            // A null from the formatter leaves no text at all.
            PlayCountFormat.format(track.playCount)?.let { count ->
                Text(
                    text = count,
                    color = durationColor,
                    style = Typography.bodySmall,
                )
            }
        }
        // Duration in tabular digits (Monospace) keeps a column of times
        // vertically aligned, end-aligned in a fixed-width slot.
        Text(
            text = formatDuration(track.duration),
            modifier = Modifier.width(56.dp),
            color = durationColor,
            textAlign = TextAlign.End,
            style = Typography.bodySmall
                .copy(fontFamily = FontFamily.Monospace),
        )
    }
}

/**
 * Three vertical bars. While [animating] each bar bounces between a low scale and its own
 * target with its own duration; otherwise the bars hold a fixed resting appearance.
 */
@Composable
fun NowPlayingEqualizer(
  animating: Boolean,
  barHeight: Dp = 18.dp,
  color: Color = AppTheme.colors.onPrimary,
) {
  val spec = EqualizerSpec.Default
  // At 18dp the bars are 3.96dp wide with 2.52dp gaps, 16.92dp in all, so three bars fit inside
  // the square.
  val barWidth = barHeight * 0.22f
  val spacing = barHeight * 0.14f
  val barShape = RoundedCornerShape(barWidth / 2)
  Row(
    modifier = Modifier.size(barHeight),
    horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.Top,
  ) {
    // The transition is remembered only inside this branch, so turning animation off drops it and
    // turning it on again restarts every bar from 0.3.
    if (animating) {
      val transition = rememberInfiniteTransition(label = "equalizer")
      val easingControls = spec.easingPoints()
      val easing =
        CubicBezierEasing(
          easingControls[0].toFloat(),
          easingControls[1].toFloat(),
          easingControls[2].toFloat(),
          easingControls[3].toFloat(),
        )
      // targets() and durations() need at least three entries, and easingPoints() at least four,
      // or indexing throws.
      for (index in 0 until 3) {
        val scale =
          transition.animateFloat(
            initialValue = 0.3f,
            targetValue = spec.targets()[index].toFloat(),
            animationSpec =
              infiniteRepeatable(
                animation = tween(spec.durations()[index].toInt(), easing = easing),
                // Each bar has its own target and duration.
                repeatMode = RepeatMode.Reverse,
              ),
            label = "bar$index",
          )
        // The scale is passed as a lambda so the bar receives it inside its graphicsLayer block
        // rather than as a plain value.
        EqualizerBar(barWidth, color, barShape, { readAnimatedScale(scale) })
      }
    } else {
      // No transition is created here, so resting bars run no animation.
      repeat(3) { EqualizerBar(barWidth, color, barShape, { minimumScale() }) }
    }
  }
}

@Composable
private fun EqualizerBar(barWidth: Dp, color: Color, shape: Shape, scaleY: () -> Float) {
  // Bars always lay out at full height. The background comes after graphicsLayer so it is scaled
  // with the layer, and scaling never relayouts the row.
  Box(
    modifier =
      Modifier.width(barWidth)
        .fillMaxHeight()
        .graphicsLayer { applyBarScale(scaleY, this) }
        .background(color, shape)
  )
}

private fun readAnimatedScale(state: State<Float>): Float = state.value

private fun minimumScale(): Float = 0.3f

// Scales vertically, anchored at the bottom edge.
private fun applyBarScale(scale: () -> Float, scope: GraphicsLayerScope) {
    // The scale is read through a lambda inside the layer block, so a changing value updates the
    // layer. For example, 0.5 halves the height.
    scope.scaleY = scale()
    // The pivot is the horizontal centre of the bottom edge (0.5, 1.0), so the bottom stays fixed
    // and only the top edge moves as the scale changes.
    scope.transformOrigin = TransformOrigin(0.5f, 1.0f)
}

/**
 * The small "E" (explicit) or "C" (clean) tag after a title, [height] tall; nothing when the
 * server tells neither.
 */
@Composable
fun ExplicitStatusBadge(status: ExplicitStatus, height: Dp) {
    val letter = when (status) {
        ExplicitStatus.EXPLICIT -> "E"
        ExplicitStatus.CLEAN -> "C"
        ExplicitStatus.UNKNOWN -> return
    }
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .size(height)
            .clip(RoundedCornerShape(2.dp))
            .background(colors.textTertiary.copy(alpha = 0.25f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            letter,
            color = colors.textSecondary,
            style = Typography.tinyText.copy(fontSize = Typography.tinyText.fontSize * 0.9f),
            maxLines = 1,
        )
    }
}

/** The room a marker takes before the number column. */
val TrackMarkerWidth: Dp = 18.dp

val TrackMarkerIconSize: Dp = 14.dp

/** Markers draw in the theme's secondary text colour. */
val TrackMarkerIconTint: @Composable () -> Color = { AppTheme.colors.textSecondary }

/** The glyph of [marker]; [TrackMarker.NONE] draws nothing. */
@Composable
fun TrackMarkerIcon(marker: TrackMarker, size: Dp, tint: @Composable () -> Color, modifier: Modifier = Modifier) {
    when (marker) {
        TrackMarker.NONE -> Unit
    }
}

/**
 * The alpha of a row's hover-only glyph (the unset heart, the download button): full while the
 * pointer is on the glyph, half while it is on the row, hidden otherwise.
 */
fun HoverBarBottom(rowHovered: Boolean, buttonHovered: Boolean): Float = when {
    buttonHovered -> 1f
    rowHovered -> 0.5f
    else -> 0f
}

/** The colour of a row's trailing figures (duration, play count): quieter on the dark theme. */
fun tint(colors: ThemeColors, dark: Boolean): Color = if (dark) colors.textTertiary else colors.textSecondary

/** A plain click on a row plays it, unless the row is [highlighted] (pressed or selected). */
fun onActivate(highlighted: Boolean, onClick: () -> Unit) {
    if (!highlighted) onClick()
}
