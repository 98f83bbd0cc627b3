/*
 * Draws the full now-playing screen: a swipeable artwork carousel, title and credit lines,
 * favourite, more and star-rating controls, a seek bar with a drag preview bubble, and a row of
 * transport buttons. NowPlayingScene shows a placeholder when PlayerState has no track. Otherwise
 * it measures the window with BoxWithConstraints and passes its callbacks to NowPlayingContent,
 * which sizes the cover from that space. The carousel keeps remembered swipe markers, so a track
 * change that a drag started is not animated a second time when the player reports it. The seek
 * bar reports a live preview while dragging and commits a fraction only on tap or release.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.ListenerReading
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.player.PlayerState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import app.renlevo.android.model.SeekBarMetrics
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import app.renlevo.android.model.CoverFlow
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.listItemRow
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import app.renlevo.desktop.onPress
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.ArtworkSize
import app.renlevo.android.model.MotionSettings
import app.renlevo.android.model.JumpInterval
import app.renlevo.android.model.SwipeMath
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.CreditLine
import app.renlevo.desktop.LinkText
import app.renlevo.desktop.DesktopLocals
import app.renlevo.desktop.ExplicitBadge
import app.renlevo.desktop.centeredInWidth
import app.renlevo.desktop.LocalSwipeChangeAnimation
import app.renlevo.desktop.LocalTrackChangeAnimation
import app.renlevo.desktop.SleepTimer
import app.renlevo.desktop.rememberTitleText
import kotlin.math.abs
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize


/**
 * Reads the player's track and shows either the placeholder or NowPlayingContent laid out inside
 * the window's constraints. A null optional callback is called through ?.invoke or hides its
 * button, so the matching action does nothing or disappears. onScrubTo is also withheld from
 * seeking while playerState.canSeek is false, and that removes the seek row.
 */
@Composable
internal fun NowPlayingScene(
    playerState: PlayerState,
    imageContent: @Composable (String, Modifier) -> Unit,
    backdropContent: (@Composable (String, Modifier) -> Unit)? = null,
    coverAddress: String? = null,
    onLikeClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    subtitle: String? = null,
    isLiked: Boolean = false,
    showControls: Boolean = true,
    padding: Dp? = null,
    errorMessage: String? = null,
    timeDisplayMode: TimeDisplayMode = TimeDisplayMode.REMAINING,
    onToggleTimeDisplay: (() -> Unit)? = null,
    overlay: NowPlayingOverlay = NowPlayingOverlay.NONE,
    onOverlayChange: ((NowPlayingOverlay) -> Unit)? = null,
    onPrevClick: (() -> Unit)? = null,
    onPlayPauseClick: (() -> Unit)? = null,
    onNextClick: (() -> Unit)? = null,
    onDetailsClick: (() -> Unit)? = null,
    onOpenCover: (() -> Unit)? = null,
    onScrubTo: ((Float) -> Unit)? = null,
    rating: Int = 0,
    onRateTrack: ((Int) -> Unit)? = null,
    shuffleActive: Boolean = false,
    onShuffleClick: (() -> Unit)? = null,
    selectedTab: Int = 0,
    onTabSelected: ((Int) -> Unit)? = null,
    controlsEnabled: Boolean = true,
    repeatMode: RepeatMode = RepeatMode.default(),
    onRepeatClick: (() -> Unit)? = null,
    onShowConnections: (() -> Unit)? = null,
    onDisconnectServer: (() -> Unit)? = null,
    listenerReading: ListenerReading? = null,
    volume: Float = 1f,
    onVolumeChange: ((Float) -> Unit)? = null,
    showConnectionsOnOpen: Boolean = false,
    onOpenQueue: (() -> Unit)? = null,
    queueTitle: String? = null,
    onQueueTitleClick: (() -> Unit)? = null,
    lyrics: String? = null,
    onLyricsClick: (() -> Unit)? = null,
    upNextProvider: (() -> List<QueueItem>)? = null,
    historyProvider: (() -> List<QueueItem>)? = null,
    compact: Boolean = false,
    sleepTimer: SleepTimer? = null,
    skipSeconds: Int = 0,
    onSkip: ((Int) -> Unit)? = null,
    onAlbumClick: (String) -> Unit = {},
    onMore: (() -> Unit)? = null,
    artworkSize: ArtworkSize = ArtworkSize.default,
    showQualityBadge: Boolean = true,
    qualityLabel: String? = null,
    audioInfo: String? = null,
    coverOverlay: (@Composable (String?, Modifier) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // The track is read once into a local val, so the null check below smart-casts it and
    // track.title and track.id need no further checks.
    val track = playerState.track
    // The empty state is shown only when there is neither a current track nor a pending one.
    if (track == null) {
        EmptyNowPlaying(colors = colors)
        // Returning early skips the remember calls below, so the scroll and lyrics state are
        // created only once a track exists.
        return
    }

    var showLyrics by remember { mutableStateOf(false) }
    // The scroll state is created here and passed down, so the content column and its
    // ScrollIndicator share one scroll position.
    val scrollState = rememberScrollState()
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                // Without a padding the scene draws its own background.
                .then(if (padding == null) Modifier.background(colors.background) else Modifier),
    ) {
        // The window scope is passed as boxScope so the content can size its cover from maxWidth
        // and maxHeight. A null fixedHeight selects the window-driven sizing and lets the column
        // fill the height. progress is position over duration, clamped to 0..1, and 0 when the
        // duration is not positive; for example 30 000 ms of 120 000 ms gives 0.25. A null cover
        // id yields an empty Box that carries the page modifier, so the page still shows its
        // rounded surface tile.
        NowPlayingContent(
            state = playerState,
            fixedHeight = null,
            artwork = { coverId, modifier -> if (coverId != null) imageContent(coverId, modifier) else Box(modifier) },
            progress = if (playerState.durationMs > 0L) (playerState.positionMs.toFloat() / playerState.durationMs).coerceIn(0f, 1f) else 0f,
            onSeek = { fraction -> onScrubTo?.invoke(fraction) },
            onBarClick = {},
            title = track.title,
            onTitleClick = { onDetailsClick?.invoke() },
            onClose = {},
            isExpanded = true,
            overlay = coverOverlay,
            onOpenQueue = { onOpenQueue?.invoke() },
            onOpenLyrics = { onLyricsClick?.invoke() },
            onRate = onRateTrack,
            track = track,
            ratingEnabled = onRateTrack != null,
            artworkSize = artworkSize,
            scrollState = scrollState,
            onNext = onNextClick,
            onPrevious = onPrevClick,
            onSeekTo = onScrubTo?.takeIf { playerState.canSeek },
            coverMessage = errorMessage,
            colors = colors,
            onFavorite = { onLikeClick(track.id) },
            onMore = onMore,
            audioInfo = audioInfo,
            onCreditClick = onArtistClick,
            onAlbumClick = onAlbumClick,
            isFavorite = isLiked,
            rating = rating,
            timeDisplayMode = timeDisplayMode,
            onToggleTimeDisplay = { onToggleTimeDisplay?.invoke() },
            sleepTimer = sleepTimer,
            showQualityBadge = showQualityBadge,
            qualityLabel = qualityLabel,
            highlightQuality = false,
            onShuffle = onShuffleClick,
            skipSeconds = skipSeconds,
            onSkip = onSkip,
            onPlayPause = onPlayPauseClick,
            onRepeat = onRepeatClick,
            boxScope = this,
        )
    }
}

/**
 * Fills the area with the theme background and centres two lines of text, spaced by
 * Spacing.medium.
 */
@Composable
private fun EmptyNowPlaying(colors: ThemeColors) {
    Box(
        modifier = Modifier.fillMaxSize().background(colors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Text(
                text = "Nothing playing",
                color = colors.primaryText,
                style = Typography.heading.copy(fontWeight = FontWeight.Bold),
            )
            Text(
                text = "Pick a song from your library to see it here.",
                color = colors.secondaryText(),
                style = Typography.body,
            )
        }
    }
}

/**
 * Height of the seek bar's touch area. SeekBar also uses it to find the top edge of the vertically
 * centred track when it places the time bubble.
 */
private val ContentSpacing = 14.dp

/**
 * Seek bar that takes taps and horizontal drags. A tap calls onSeek at once. A drag reports each
 * position through onDrag as a 0..1 fraction and calls onSeek only when it ends; a cancelled drag
 * sends onDrag(null) so the caller can drop its preview. Each fraction is the pointer x divided by
 * the measured width, clamped to 0..1: for example x = 150 on a 600 px bar gives 0.25, and x = −20
 * gives 0.
 */
@Composable
private fun SeekBar(
    progress: Float,
    onSeek: (Float) -> Unit,
    buffered: Float = 0f,
    isBuffering: Boolean = false,
    isTranscoding: Boolean = false,
    onDrag: (Float?) -> Unit = {},
    label: String? = null,
) {
    val colors = AppTheme.colors
    // Starts at 1 rather than 0, so the divisions by widthPx stay finite if input arrives before
    // onSizeChanged has reported the real width.
    var widthPx by remember { mutableIntStateOf(1) };
    // dragX is the press position plus every horizontal delta since, so it can run past either end
    // of the bar. It is clamped only when it is turned into a fraction.
    var dragX by remember { mutableStateOf(0f) };
    var dragging by remember { mutableStateOf(false) }
    // The track thickness animates over 150 ms between the values SeekBarMetrics gives for the
    // idle and dragging states. The same value sizes every bar layer and feeds the bubble's
    // vertical offset.
    val thumb by animateFloatAsState(
        targetValue = SeekBarMetrics.trackThickness(dragging),
        animationSpec = tween(150)
    )
    Box(
        Modifier.fillMaxWidth().height(ContentSpacing).onSizeChanged { widthPx = it.width }
            .pointerInput(Unit) {
                // Tap and drag detectors sit in separate pointerInput blocks keyed on Unit, so
                // each is installed once and is not restarted on recomposition. widthPx is read
                // through its state at event time.
                detectTapGestures {
                    onSeek((it.x / widthPx).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                // onDragStart seeds dragX with the press position, so the preview begins where the
                // pointer went down, not at the current progress.
                detectHorizontalDragGestures(
                    onDragStart = {
                        dragX = it.x
                        dragging = true
                        onDrag((dragX / widthPx).coerceIn(0f, 1f))
                    },
                    onDragEnd = {
                        dragging = false;
                        onSeek((dragX / widthPx).coerceIn(0f, 1f))
                    },
                    onDragCancel = {
                        dragging = false
                        onDrag(null)
                    },
                    onHorizontalDrag = { _, amount ->
                        dragX += amount
                        onDrag((dragX / widthPx).coerceIn(0f, 1f))
                    })
            },
        contentAlignment = Alignment.CenterStart
    ) {
        // Layers are stacked in order: the full-width background track, then the buffered span,
        // then the played span in the accent colour. Each later layer paints over the earlier
        // ones.
        Box(Modifier.fillMaxWidth().height(thumb.dp).clip(CircleShape)
            .background(colors.track()))
        // The buffered layer is drawn only when it reaches past the playhead. Otherwise the played
        // layer, drawn on top and at least as wide, would hide it entirely.
        if (buffered > progress) {
            Box(
                Modifier.fillMaxWidth(buffered.coerceIn(0f, 1f)).height(thumb.dp)
                    .clip(CircleShape)
                    .background(colors.foreground.copy(alpha = .22f))
            )
        }
        // progress is floored at 0.001, so a zero fraction still yields a minimal width. This
        // file's caller already passes values clamped to 0..1.
        Box(
            Modifier.fillMaxWidth(progress.coerceAtLeast(.001f)).height(thumb.dp)
                .clip(CircleShape).background(colors.accent)
        )
        // The white thumb sits at the right end of a box as wide as the played span. It is hidden
        // while dragging, when the bubble marks the position instead.
        if (!dragging) Box(
            Modifier.fillMaxWidth(progress.coerceAtLeast(.001f)),
            contentAlignment = Alignment.CenterEnd
        ) {
            Box(
                Modifier.size(14.dp).clip(CircleShape).background(Color.White)
                    .border(1.dp, colors.track(), CircleShape)
            )
        }
        if (dragging && label != null) {
            // The bubble is 72 dp wide. SeekBarMetrics.bubbleOffset takes the clamped progress,
            // the bar width in pixels and the bubble width in pixels, and returns a pixel x offset
            // that is converted back to dp here.
            val bubbleWidth = 72.dp
            // The colour is read before the Canvas, so the pointer triangle drawn in the DrawScope
            // matches the pill above it.
            val bubbleColor = colors.bubble()
            val density = LocalDensity.current
            val bubbleX = with(density) {
                SeekBarMetrics.bubbleOffset(progress.coerceIn(0f, 1f), widthPx, bubbleWidth.toPx()).toDp()
            }
            val bubbleTextStyle = Typography.caption.copy(
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold
            )
            // The bubble sits directly above the top edge of the centred track.
            Box(
                Modifier.align(Alignment.TopStart)
                    .offset(bubbleX, (-30.dp) + (ContentSpacing - thumb.dp) / 2)
                    .width(bubbleWidth)
                    .height(30.dp)
            ) {
                // The 25 dp pill plus the 5 dp pointer exactly fill the 30 dp bubble box. The
                // box's y offset is −30 dp plus half the gap between the bar height and the track
                // thickness, which lands the pointer tip on the track's top edge. For example,
                // with a track 4 dp thick the offset is −30 + 5 = −25 dp, so the box ends 5 dp
                // down, where the track begins.
                Box(
                    Modifier.fillMaxWidth().height(25.dp).shadow(4.dp, CircleShape)
                        .clip(CircleShape).background(colors.bubble()),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        label,
                        color = colors.foreground,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = bubbleTextStyle
                    )
                }
                // Draws the downward pointer as a path from the top-left corner to the top-right
                // corner, then to the bottom centre, filled with the bubble colour.
                Canvas(Modifier.align(Alignment.BottomCenter).size(10.dp, 5.dp)) {
                    val pointer = Path().apply {
                        moveTo(0f, 0f)
                        lineTo(size.width, 0f)
                        lineTo(size.width / 2f, size.height)
                        close()
                    }
                    drawPath(pointer, bubbleColor)
                }
            }
        }
        // A status caption is drawn over the right end of the bar while buffering or transcoding.
        // When both flags are set, the transcoding text wins.
        if (isBuffering || isTranscoding) Text(
            if (isTranscoding) "Transcoding…" else "Buffering",
            color = colors.secondaryText(),
            maxLines = 1,
            style = Typography.caption.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier.align(Alignment.CenterEnd)
        )
    }
}

/**
 * Default button size for NpIcon.
 */
private val NowPlayingIconSize = 24.dp

/**
 * Corner radius for each cover page's clip and shadow shape, and for its label layer.
 */
private val CornerRadius = 8.dp

val BottomSpacing = 10.dp

/**
 * Icon button wrapped in a tooltip. The tooltip shows labelOverride when one is given and falls
 * back to contentDescription, while the accessibility description is always contentDescription.
 */
@Composable
private fun NpIcon(
    vector: ImageVector,
    contentDescription: String,
    tint: Color,
    size: Dp = NowPlayingIconSize,
    labelOverride: String? = null,
    onClick: () -> Unit,
) {
    WithTooltip(labelOverride ?: contentDescription) {
        IconButton(onClick = onClick, modifier = Modifier.size(size)) {
            Icon(
                imageVector = vector,
                contentDescription = contentDescription,
                tint = tint,
            )
        }
    }
}

/**
 * Returns an animated scale: 0.95 when the argument is true and 1.0 when it is false. In compact
 * layout the value jumps straight to its target with snap. Otherwise a spring with damping 0.8 and
 * stiffness 322 carries it there, with a slight overshoot because the damping is below 1.
 */
@Composable
fun coverPauseScale(isPlaying: Boolean): Float {
    val compactLayout = DesktopLocals.compactLayout.current
    val scale by
        animateFloatAsState(
            targetValue = if (isPlaying) 0.95f else 1.0f,
            animationSpec =
                if (compactLayout) {
                    snap()
                } else {
                    spring(
                        dampingRatio = 0.8f,
                        stiffness = 322f,
                    )
                },
            label = "coverPause",
        )
    return scale
}

/**
 * Draws one page of the cover carousel. The page's x offset is the shared swipe offset plus i page
 * widths, so i = −1, 0 and 1 place the previous, current and next covers side by side. For
 * example, a swipe offset of −120 px with 300 px pages puts them at −420, −120 and 180 px.
 * CoverFlow.Transform turns that offset into a Y rotation and a scale, applied on a graphics layer
 * whose alpha is the content argument.
 */
@Composable
private fun CoverArtPage(
    pageDistance: Float,
    offsetPx: Float,
    getPreviousTrack: Boolean,
    getElevatedBg: @Composable (String?, Modifier) -> Unit,
    isActive: ThemeColors,
    track: String?,
    i: Int,
    content: Float,
    label: String? = null,
) {
    val offset = pageDistance + i * offsetPx
    // getPreviousTrack goes straight to the transform. At every call site shown it is the animate
    // flag that NowPlayingContent computes from the motion settings.
    val transform = CoverFlow.Transform.forOffset(offset, offsetPx, getPreviousTrack)
    val layered =
        Modifier
            .fillMaxSize()
            .offset {
                IntOffset(
                    x = offset.roundToInt(),
                    y = 0,
                )
            }
            .graphicsLayer {
                rotationY = transform.rotationY
                scaleX = transform.scale
                scaleY = transform.scale
                alpha = content
                // The camera distance grows with the page width, so the perspective of the Y
                // rotation looks the same at every cover size.
                cameraDistance = 1.6666666f * size.width
            }
    // The artwork draws into the transformed modifier. Behind it go a 36 dp black shadow, the
    // rounded clip and the surface colour taken from isActive, so a page without an image still
    // shows as a rounded tile.
    getElevatedBg(
        track,
        layered
            .listItemRow()
            .shadow(
                elevation = 36.dp,
                shape = RoundedCornerShape(CornerRadius),
                ambientColor = Color.Black,
                spotColor = Color.Black,
            )
            .clip(RoundedCornerShape(CornerRadius))
            .background(isActive.surface),
    )
    // The label, which carries the cover message on the current page, gets the same offset,
    // rotation and scale, so it moves with its cover during a swipe.
    if (label != null) {
        TextLines(
            label,
            layered.clip(RoundedCornerShape(CornerRadius)),
        )
    }
}

/**
 * A 34 dp slot holding a 16 dp horizontal ellipsis icon in the secondary text colour. It has no
 * click handling of its own; ClickableMoreButton wraps it in an IconButton.
 */
@Composable
private fun MoreButton(colors: ThemeColors) {
    Box(
        modifier = Modifier.size(IconSize),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "More",
            tint = colors.textSecondary,
            modifier = Modifier.size(16.dp),
        )
    }
}

@Composable
private fun ClickableMoreButton(onClick: () -> Unit, colors: ThemeColors) {
    IconButton(onClick = onClick) {
        MoreButton(colors = colors)
    }
}

/**
 * Small cancel icon sized SectionSpacing less 2 dp, that is 26 dp, which fires through onPress.
 * The handler is remembered against onClick, so the same lambda is reused until the callback
 * changes.
 */
@Composable
private fun ClearRatingButton(colors: ThemeColors, onClick: (Int) -> Unit) {
    // Clearing the rating reports a rating of 0.
    val cancel = remember(onClick) { { onClick(0) } }
    Icon(
        imageVector = Icons.Filled.Cancel,
        contentDescription = "Clear rating",
        tint = colors.textMuted,
        modifier = Modifier
            .padding(start = 2.dp)
            .size(SectionSpacing - 2.dp)
            .onPress(cancel),
    )
}

/**
 * A 64 dp circular control filled with the primary text colour, holding a 28 dp icon in the
 * inverse text colour. The icon and its description both follow playerState.isPlaying.
 */
@Composable
private fun PlayPauseButton(colors: ThemeColors, onClick: () -> Unit, playerState: PlayerState) {
    val icon = if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow
    val description = if (playerState.isPlaying) "Pause" else "Play"
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(colors.textPrimary)
            .onPress(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = colors.textInverse,
            modifier = Modifier.size(28.dp),
        )
    }
}

/**
 * Slot size for MoreButton.
 */
private val IconSize: Dp = 34.dp

/**
 * Sizes ClearRatingButton's icon, which is 2 dp smaller.
 */
private val SectionSpacing: Dp = 28.dp


/**
 * Main scrollable content column containing the album artwork, track info,
 * rating, seek bar and playback controls.
 */
@Composable
private fun NowPlayingContent(
    state: PlayerState,
    fixedHeight: Dp?,
    artwork: @Composable (String?, Modifier) -> Unit,
    progress: Float,
    onSeek: (Float) -> Unit,
    onBarClick: () -> Unit,
    title: String,
    onTitleClick: () -> Unit,
    onClose: () -> Unit,
    isExpanded: Boolean,
    overlay: (@Composable (String?, Modifier) -> Unit)?,
    onOpenQueue: () -> Unit,
    onOpenLyrics: () -> Unit,
    onRate: ((Int) -> Unit)?,
    track: Track?,
    ratingEnabled: Boolean,
    artworkSize: ArtworkSize,
    scrollState: ScrollState,
    onNext: (() -> Unit)?,
    onPrevious: (() -> Unit)?,
    onSeekTo: ((Float) -> Unit)?,
    coverMessage: String?,
    colors: ThemeColors,
    onFavorite: (() -> Unit)?,
    onMore: (() -> Unit)?,
    audioInfo: String?,
    onCreditClick: (String) -> Unit,
    onAlbumClick: (String) -> Unit,
    isFavorite: Boolean,
    rating: Int,
    timeDisplayMode: TimeDisplayMode,
    onToggleTimeDisplay: () -> Unit,
    sleepTimer: SleepTimer?,
    showQualityBadge: Boolean,
    qualityLabel: String?,
    highlightQuality: Boolean,
    onShuffle: (() -> Unit)?,
    skipSeconds: Int,
    onSkip: ((Int) -> Unit)?,
    onPlayPause: (() -> Unit)?,
    onRepeat: (() -> Unit)?,
    boxScope: BoxWithConstraintsScope
) {
    val maxHeight = boxScope.maxHeight
    // Artwork size: bounded by the panel width and the height left for the controls,
    // or grown with the window height when there is no fixed panel
    val baseSize = if (fixedHeight != null) {
        // In the panel branch, windows of at least 1000 dp give up 60 dp at the top. When the star
        // row is shown, 400 dp rather than 372 dp is reserved below the cover. For example, a 900
        // dp window with stars and a 480 dp panel leaves 900 − 400 − 0 = 500 dp. That is capped at
        // 480 − 60 = 420 dp and never drops below 110 dp.
        val topInset = if (boxScope.maxHeight >= 1000.dp) 60.dp else 0.dp
        val reserved = if (onRate != null && track != null && ratingEnabled) 400.dp else 372.dp
        val available = boxScope.maxHeight - reserved - topInset
        maxOf(110.dp, minOf(fixedHeight - 60.dp, available))
    } else {
        // Without a panel, the cover is 180 dp for a 560 dp window and gains 0.45 dp for each
        // extra dp of height. It is capped at 62% of the width and kept within 180..340 dp. For
        // example, a window 800 dp high and 500 dp wide gives 180 + 240 × 0.45 = 288 dp, under the
        // 310 dp width cap, so the cover is 288 dp.
        val grown = 180.dp + (boxScope.maxHeight - 560.dp) * 0.45f
        minOf(340.dp, maxOf(180.dp, minOf(grown, boxScope.maxWidth * 0.62f)))
    }
    // The user's artwork size setting multiplies the result after the clamps, so the bounds above
    // apply to baseSize only.
    val coverSize = baseSize * artworkSize.scale

    // The player offers no alternate layout, so the cover, rating, seek bar and transport always
    // show.
    run {
        // weight(1f) gives the scrolling column all of the Row's width. The Box around the column
        // also hosts the ScrollIndicator.
        Row(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // With a fixed panel height, the column is at least the constraint's maxHeight
                // tall and centres its children with small gaps. Otherwise it fills the height and
                // spaces its children by Spacing.large from the top.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (fixedHeight == null) Modifier.fillMaxHeight() else Modifier.heightIn(min = maxHeight))
                        .verticalScroll(scrollState)
                        .padding(horizontal = Spacing.extraLarge)
                        .padding(top = Spacing.medium, bottom = Spacing.extraLarge),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = if (fixedHeight == null) Arrangement.spacedBy(Spacing.large)
                    else Arrangement.spacedBy(Spacing.small, Alignment.CenterVertically)
                ) {
                    val animationsEnabled = DesktopLocals.animationsEnabled.current
                    // The argument is inverted, so the cover shrinks to 0.95 while paused and
                    // returns to full size while playing.
                    val artworkScale = coverPauseScale(!state.isPlaying)
                    val trackChangeAnimation = LocalTrackChangeAnimation.current
                    val swipeChangeAnimation = LocalSwipeChangeAnimation.current
                    // swipeOffset is the animated horizontal shift of the carousel in pixels,
                    // positive to the right. dragOffset follows the pointer while a drag is active
                    // and is copied into swipeOffset when the drag stops.
                    val swipeOffset = remember { Animatable(0f) }
                    var dragOffset by remember { mutableStateOf(0f) }
                    var isDragging by remember { mutableStateOf(false) }
                    val draggableState = rememberDraggableState { delta -> dragOffset += delta }
                    val decay = rememberSplineBasedDecay<Float>()
                    // Records whether the latest track change came from a swipe. That decides
                    // whether the swipe or the track-change animation setting drives the page
                    // transform.
                    var changedBySwipe by remember { mutableStateOf(false) }
                    val density = LocalDensity.current
                    // Distance between neighbouring artwork pages
                    val pageWidthPx = with(density) { (coverSize + PageGap).toPx() }
                    val trackId = track?.id
                    // Holds the queue index and track id from the previous run of the track-change
                    // effect. The effect compares against it to tell which way the queue moved and
                    // whether the id changed at all.
                    var lastTrack by remember { mutableStateOf(state.currentIndex to trackId) }
                    // The to and from markers are set when a swipe commits, before onNext or
                    // onPrevious runs, and are cleared once the player reports the change. They
                    // let the two effects below recognise a change that the swipe has already
                    // animated.
                    var swipedToTrackId by remember { mutableStateOf<String?>(null) }
                    var swipedFromTrackId by remember { mutableStateOf<String?>(null) }

                    // Once the swiped-to track is current, the offset left at plus or minus one
                    // page is reset to 0 and the marker is cleared. Until then, the drawing offset
                    // below is forced to 0, so the new current cover is never drawn a page
                    // off-centre.
                    LaunchedEffect(trackId, swipedToTrackId) {
                        if (swipedToTrackId != null && swipedToTrackId == trackId) {
                            swipeOffset.snapTo(0f)
                            swipedToTrackId = null
                        }
                    }
                    // Runs on every change of track id or queue index. It stores the new pair
                    // first, then returns when the id is unchanged, so only a real track change
                    // can trigger an animation.
                    LaunchedEffect(trackId, state.currentIndex) {
                        val (previousIndex, previousId) = lastTrack
                        lastTrack = state.currentIndex to trackId
                        if (previousId == trackId) return@LaunchedEffect
                        if (swipedFromTrackId != null && swipedFromTrackId == previousId) {
                            // The swipe gesture has already moved the artwork
                            changedBySwipe = true
                            swipedFromTrackId = null
                            return@LaunchedEffect
                        }
                        // A change that no swipe caused clears both markers before any animation.
                        // From then on the track-change setting governs the page transform.
                        changedBySwipe = false
                        swipedToTrackId = null
                        // With animations off, or with track change animation off, the cover is just
                        // recentred. Swipe flags have already been cleared above, so a stale swipe
                        // cannot claim a later change.
                        if (!animationsEnabled || !trackChangeAnimation) {
                            swipeOffset.snapTo(0f)
                            return@LaunchedEffect
                        }
                        // A higher index slides the new cover in from the right and a lower one
                        // from the left. For example, going from index 3 to 4 snaps the offset to
                        // +pageWidthPx and animates it back to 0. A jump of several places still
                        // moves by a single page width.
                        val direction = if (state.currentIndex > previousIndex) 1f else -1f
                        swipeOffset.snapTo(direction * pageWidthPx)
                        swipeOffset.animateTo(0f)
                    }

                    // Album artwork with horizontal swipe between tracks
                    Box(
                        modifier = Modifier
                            .size(coverSize)
                            .centeredInWidth(fixedHeight ?: coverSize)
                            .graphicsLayer {
                                // The pause scale applies to the whole carousel box, so the
                                // neighbouring covers and the overlay shrink together with the
                                // current cover.
                                scaleX = artworkScale
                                scaleY = artworkScale
                            }
                            .draggable(
                                state = draggableState,
                                orientation = Orientation.Horizontal,
                                enabled = onNext != null || onPrevious != null,
                                onDragStarted = {
                                    swipeOffset.stop()
                                    dragOffset = swipeOffset.value
                                    isDragging = true
                                },
                                onDragStopped = { velocity ->
                                    val start = dragOffset
                                    isDragging = false
                                    swipeOffset.snapTo(start)
                                    val target = decay.calculateTargetValue(start, velocity)
                                    val threshold = pageWidthPx / 2
                                    val next = state.queue.getOrNull(state.currentIndex + 1)
                                    val previous = state.queue.getOrNull(state.currentIndex - 1)
                                    when {
                                        // swipeOffset is first snapped to the last drag position,
                                        // so the settling animation continues from where the
                                        // pointer let go. The choice uses where decay would carry
                                        // the offset at the release velocity, so a quick flick can
                                        // pass half a page. For example, with 300 px pages the
                                        // threshold is 150 px, and a release at −100 px that
                                        // projects to −220 px goes to the next track. Because
                                        // animateTo suspends, the cover finishes sliding a full
                                        // page before onNext is called.
                                        target < -threshold && onNext != null && next != null -> {
                                            swipedFromTrackId = trackId
                                            swipedToTrackId = next.id
                                            swipeOffset.animateTo(-pageWidthPx, initialVelocity = velocity)
                                            onNext()
                                        }
                                        // This branch mirrors the one above for the previous
                                        // track. When there is no queue entry on the chosen side,
                                        // or the callback is null, the else branch springs the
                                        // cover back to 0 using the release velocity.
                                        target > threshold && onPrevious != null && previous != null -> {
                                            swipedFromTrackId = trackId
                                            swipedToTrackId = previous.id
                                            swipeOffset.animateTo(pageWidthPx, initialVelocity = velocity)
                                            onPrevious()
                                        }
                                        else -> swipeOffset.animateTo(0f, initialVelocity = velocity)
                                    }
                                }
                            )
                    ) {
                        // While dragging, the cover follows the finger directly. Once a swipe's
                        // target track is current but the offset is not yet reset, the pages are
                        // drawn unshifted. Otherwise the animated offset is used.
                        val offset = when {
                            isDragging -> dragOffset
                            swipedToTrackId != null && swipedToTrackId == trackId -> 0f
                            else -> swipeOffset.value
                        }
                        // Pairs the global animation switch with the swipe or track-change
                        // setting, depending on what caused the latest change. The result feeds
                        // each page's transform and the overlay fade.
                        val animate = MotionSettings.shouldAnimate(
                            animationsEnabled,
                            if (changedBySwipe) swipeChangeAnimation else trackChangeAnimation
                        )
                        // Neighbouring covers are composed only while SwipeMath gives a positive
                        // alpha for the current offset, and only where the queue has an entry on
                        // that side. Both neighbours share that alpha.
                        val neighborAlpha = SwipeMath.neighborAlpha(offset)
                        if (neighborAlpha > 0f) {
                            state.queue.getOrNull(state.currentIndex - 1)?.let { previous ->
                                CoverArtPage(offset, pageWidthPx, animate, artwork, colors, previous.coverArtId, -1, neighborAlpha, null)
                            }
                            state.queue.getOrNull(state.currentIndex + 1)?.let { next ->
                                CoverArtPage(offset, pageWidthPx, animate, artwork, colors, next.coverArtId, 1, neighborAlpha, null)
                            }
                        }
                        // The current page is drawn last, so it paints over its neighbours. It
                        // carries coverMessage as its label.
                        CoverArtPage(offset, pageWidthPx, animate, artwork, colors, track?.coverArtId, 0, 1f, coverMessage)
                        // The overlay is skipped while a cover message is shown. Otherwise it
                        // follows the same offset and, when animating, fades with distance: an
                        // offset of 150 px on 300 px pages gives alpha 1 − 0.5 = 0.5, and a full
                        // page gives 0. The pageWidthPx check avoids dividing by zero.
                        if (coverMessage == null) {
                            overlay?.let { content ->
                                content(
                                    track?.coverArtId,
                                    Modifier
                                        .fillMaxSize()
                                        .offset { IntOffset(offset.roundToInt(), 0) }
                                        .graphicsLayer {
                                            alpha = if (animate && pageWidthPx > 0f) {
                                                1f - (abs(offset) / pageWidthPx).coerceIn(0f, 1f)
                                            } else {
                                                1f
                                            }
                                        }
                                        .clip(RoundedCornerShape(ArtworkCornerRadius))
                                )
                            }
                        }
                    }

                    // Track info and rating
                    Column(
                        modifier = Modifier.widthIn(max = if (fixedHeight != null) fixedHeight - 60.dp else 600.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The title prefers the track's title, styled by
                                    // rememberTitleText. Without one it falls back to the stream
                                    // title, then the station name, then an empty string.
                                    val titleText = track?.title?.let { rememberTitleText(it, colors.textPrimary, 22.sp) }
                                        ?: AnnotatedString(state.streamInfo?.streamTitle ?: state.streamInfo?.stationName ?: "")
                                    Text(
                                        text = titleText,
                                        modifier = Modifier.weight(1f, fill = false),
                                        color = colors.textPrimary,
                                        textAlign = TextAlign.Start,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 3,
                                        style = AppTypography.title.copy(fontSize = 22.sp)
                                    )
                                    ExplicitBadge(track?.explicitStatus, 16.dp)
                                }
                                val credits = track?.creditLine ?: emptyList()
                                val subtitle = state.streamInfo?.description
                                val album = track?.album
                                val secondaryStyle = AppTypography.subtitle.copy(fontSize = 16.sp)
                                // The secondary line appears only when there is something to show
                                // on it: credits, a stream description or an album name.
                                if (credits.isNotEmpty() || subtitle != null || album != null) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Credits take precedence; the stream description is shown
                                        // only when the credit list is empty.
                                        if (credits.isNotEmpty()) {
                                            CreditLine(
                                                credits,
                                                secondaryStyle,
                                                colors.textSecondary,
                                                Modifier.widthIn(max = 260.dp),
                                                onCreditClick,
                                                maxLines = 2
                                            )
                                        } else {
                                            subtitle?.let { text ->
                                                Text(
                                                    text = text,
                                                    modifier = Modifier.widthIn(max = 260.dp),
                                                    color = colors.textSecondary,
                                                    overflow = TextOverflow.Ellipsis,
                                                    maxLines = 2,
                                                    style = secondaryStyle
                                                )
                                            }
                                        }
                                        // The middle dot separates the first part from the album
                                        // only when both are present, so a lone album name has no
                                        // leading dot.
                                        if ((credits.isNotEmpty() || subtitle != null) && album != null) {
                                            Text(text = "\u00b7", color = colors.textTertiary, style = secondaryStyle)
                                        }
                                        album?.let { albumName ->
                                            val albumId = track?.albumId
                                            // The album name is a link only when the track has an
                                            // album id to pass to onAlbumClick. Otherwise it is
                                            // plain text with the same style and width cap.
                                            if (albumId != null) {
                                                LinkText(
                                                    albumName,
                                                    secondaryStyle,
                                                    colors.textSecondary,
                                                    Modifier.widthIn(max = 300.dp),
                                                    maxLines = 2,
                                                    onClick = { onAlbumClick(albumId) }
                                                )
                                            } else {
                                                Text(
                                                    text = albumName,
                                                    modifier = Modifier.widthIn(max = 300.dp),
                                                    color = colors.textSecondary,
                                                    overflow = TextOverflow.Ellipsis,
                                                    maxLines = 2,
                                                    style = secondaryStyle
                                                )
                                            }
                                        }
                                    }
                                }
                                // Audio details, when supplied, take one monospaced line under the
                                // credits and are ellipsised when too long.
                                audioInfo?.let { info ->
                                    Text(
                                        text = info,
                                        color = colors.textTertiary,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        style = AppTypography.caption.copy(
                                            fontSize = 12.sp,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    )
                                }
                            }
                            // The favourite button swaps its icon, tint and text with isFavorite.
                            // The tooltip and the spoken description use the same text.
                            onFavorite?.let { toggle ->
                                ControlButton(
                                    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                    if (isFavorite) "Remove from Favorites" else "Add to Favorites",
                                    if (isFavorite) colors.accent else colors.textSecondary,
                                    16.dp,
                                    if (isFavorite) "Remove from Favorites" else "Add to Favorites",
                                    toggle
                                )
                            }
                            onMore?.let { showMore ->
                                WithTooltip("More") {
                                    IconButton(onClick = showMore) {
                                        Icon(
                                            imageVector = Icons.Filled.MoreVert,
                                            contentDescription = "More",
                                            tint = colors.textSecondary
                                        )
                                    }
                                }
                            }
                        }
                        // Stars appear only when a rating callback, a track and ratingEnabled are
                        // all present. The scene derives ratingEnabled from that same callback.
                        if (onRate != null && track != null && ratingEnabled) {
                            // Star under the pointer, previewed instead of the stored rating
                            var hoveredRating by remember(track.id) { mutableStateOf<Int?>(null) }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(3.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Each of the five stars has its own interaction source. Entering
                                // a star sets the preview to it. Leaving clears the preview only
                                // if it still holds that star, so moving from star 2 to star 3
                                // keeps 3 whichever effect runs first.
                                repeat(5) { index ->
                                    val star = index + 1
                                    val interactionSource = remember { MutableInteractionSource() }
                                    val hovered by interactionSource.collectIsHoveredAsState()
                                    LaunchedEffect(hovered) {
                                        if (hovered) {
                                            hoveredRating = star
                                        } else if (hoveredRating == star) {
                                            hoveredRating = null
                                        }
                                    }
                                    // Stars up to the previewed value are filled, or up to the
                                    // stored rating when nothing is hovered. For example, hovering
                                    // star 4 with a stored rating of 2 fills stars 1 to 4.
                                    // Pressing a star reports its number, from 1 to 5.
                                    val filled = star <= (hoveredRating ?: rating)
                                    Icon(
                                        if (filled) Icons.Filled.Star else Icons.Filled.StarBorder,
                                        "Rate $star",
                                        Modifier
                                            .size(RatingStarSize)
                                            .hoverable(interactionSource)
                                            .onPress { onRate(star) },
                                        if (filled) colors.highlight else colors.textTertiary
                                    )
                                }
                                // The clear button appears only when a rating exists and reports 0
                                // through onRate.
                                if (rating > 0) {
                                    WithTooltip("Clear rating") {
                                        IconButton(onClick = { onRate(0) }) {
                                            Icon(
                                                imageVector = Icons.Filled.Clear,
                                                contentDescription = "Clear rating",
                                                tint = colors.textTertiary
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Seek bar with elapsed time, badges and remaining time
                    if (state.streamInfo == null && onSeekTo != null) {
                        // The seek row appears only for non-stream playback with a seek callback.
                        // The scene supplies that callback only while the player can seek.
                        val duration = state.durationMs
                        // Played fraction, clamped to 0..1, and 0 when the duration is zero or
                        // negative.
                        val playedFraction = if (duration > 0L) (state.positionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f
                        // Holds the fraction under the pointer during a drag. It overrides the
                        // played fraction for the bar and the time labels, and goes back to null
                        // on commit or on a cancelled drag.
                        var seekPreview by remember { mutableStateOf<Float?>(null) }
                        val sliderValue = seekPreview ?: playedFraction
                        // During a drag, the shown time is the preview fraction times the
                        // duration; for example 0.25 of 200 000 ms shows 50 000 ms. Otherwise the
                        // player position is used, floored at 0.
                        val shownPosition = seekPreview?.let { (it * duration).toLong().coerceAtLeast(0L) }
                            ?: state.positionMs.coerceAtLeast(0L)
                        Column(
                            modifier = Modifier
                                .widthIn(max = if (fixedHeight != null) fixedHeight - 76.dp else 600.dp)
                                .fillMaxWidth()
                        ) {
                            // The same formatted position labels the drag bubble and the elapsed
                            // time text below.
                            val positionLabel = DurationFormatter.format(shownPosition)
                            // The buffered fraction uses the same clamp and zero-duration guard as
                            // the played fraction.
                            val bufferedFraction = if (duration > 0L) {
                                (state.bufferedPosition.toFloat() / duration).coerceIn(0f, 1f)
                            } else {
                                0f
                            }
                            // The seek callback commits the fraction and then drops the preview,
                            // and the drag callback stores each new preview. isPreparing is what
                            // switches the caption to the transcoding text.
                            SeekBar(
                                sliderValue,
                                { fraction ->
                                    onSeekTo(fraction)
                                    seekPreview = null
                                },
                                bufferedFraction,
                                state.isBuffering,
                                state.isPreparing,
                                { fraction -> seekPreview = fraction },
                                positionLabel
                            )
                            val timeStyle = AppTypography.caption.copy(
                                fontWeight = FontWeight.Medium,
                                fontFamily = FontFamily.Monospace
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = DurationFormatter.format(shownPosition),
                                    color = colors.textPrimary,
                                    softWrap = false,
                                    maxLines = 1,
                                    style = timeStyle
                                )
                                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The quality badge needs a track, the showQualityBadge
                                        // flag and a non-null result from
                                        // QualityBadgeInfo.fromTrack. A caller-supplied
                                        // qualityLabel replaces the computed label, and whether
                                        // one was supplied is passed as the third argument.
                                        val badge = track?.takeIf { showQualityBadge }?.let { QualityBadgeInfo.fromTrack(it) }
                                        badge?.let { info ->
                                            QualityBadge(qualityLabel ?: info.label, info.detail, qualityLabel != null, highlightQuality)
                                        }
                                        // The sleep timer only fits on wide enough panels
                                        val timer = sleepTimer?.takeIf { (fixedHeight ?: 600.dp) >= 400.dp }
                                        // With no fixed panel, the width test uses 600 dp, which
                                        // passes the 400 dp minimum, so the chip shows whenever a
                                        // timer is given.
                                        timer?.let { SleepTimerChip(it) }
                                    }
                                }
                                // The right-hand label receives the display mode, the shown
                                // position, the duration and the onToggleTimeDisplay callback.
                                RemainingTimeLabel(
                                    timeDisplayMode,
                                    shownPosition,
                                    duration,
                                    timeStyle,
                                    colors.textPrimary,
                                    onToggleTimeDisplay
                                )
                            }
                        }
                    }

                    // Transport controls
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(Spacing.medium)
                    ) {
                        // Buttons run left to right: shuffle, previous, skip back, play/pause,
                        // skip forward, next and repeat. Each appears only when its callback is
                        // given, and the skip pair also needs a positive skipSeconds.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Spacing.large),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The shuffle state comes from state.shuffleEnabled. When it is on,
                            // the icon takes the highlight colour and the spoken description says
                            // so, while the tooltip stays "Shuffle".
                            onShuffle?.let { toggle ->
                                ControlButton(
                                    Icons.Filled.Shuffle,
                                    if (state.shuffleEnabled) "Shuffle, on" else "Shuffle, off",
                                    if (state.shuffleEnabled) colors.highlight else colors.textPrimary,
                                    tooltip = "Shuffle",
                                    onClick = toggle
                                )
                            }
                            onPrevious?.let { previous ->
                                ControlButton(
                                    Icons.Filled.FastRewind,
                                    "Previous Track",
                                    colors.textPrimary,
                                    24.dp,
                                    "Previous Track",
                                    previous
                                )
                            }
                            if (skipSeconds > 0 && onSkip != null) {
                                // The icon comes from SkipIcons for the interval that
                                // JumpInterval.from matches, with false for the backward
                                // direction, and falls back to Replay10 when none is found.
                                // Skipping back reports a negative count, for example −15 for a 15
                                // second setting.
                                val icon = SkipIcons.forInterval(JumpInterval.from(skipSeconds), false)
                                    ?: Icons.Filled.Replay10
                                ControlButton(
                                    icon,
                                    "Back $skipSeconds seconds",
                                    colors.textPrimary,
                                    22.dp,
                                    "Back $skipSeconds seconds",
                                    { onSkip(-skipSeconds) }
                                )
                            }
                            // Play/pause is a plain IconButton inside the tooltip rather than a
                            // ControlButton. Its icon, description and tooltip all follow
                            // state.isPlaying.
                            onPlayPause?.let { toggle ->
                                WithTooltip(if (state.isPlaying) "Pause" else "Play") {
                                    IconButton(onClick = toggle) {
                                        Icon(
                                            imageVector = if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                            contentDescription = if (state.isPlaying) "Pause" else "Play",
                                            tint = colors.textPrimary
                                        )
                                    }
                                }
                            }
                            if (skipSeconds > 0 && onSkip != null) {
                                // The forward skip passes true for direction, falls back to
                                // Forward10 and reports a positive count.
                                val icon = SkipIcons.forInterval(JumpInterval.from(skipSeconds), true)
                                    ?: Icons.Filled.Forward10
                                ControlButton(
                                    icon,
                                    "Forward $skipSeconds seconds",
                                    colors.textPrimary,
                                    22.dp,
                                    "Forward $skipSeconds seconds",
                                    { onSkip(skipSeconds) }
                                )
                            }
                            onNext?.let { next ->
                                ControlButton(
                                    Icons.Filled.FastForward,
                                    "Next Track",
                                    colors.textPrimary,
                                    24.dp,
                                    "Next Track",
                                    next
                                )
                            }
                            // RepeatOne is shown only for ONE, and any mode other than OFF takes
                            // the accent colour. The when has no else branch, so any new
                            // RepeatMode entry needs its own label here before this compiles.
                            onRepeat?.let { cycle ->
                                ControlButton(
                                    if (state.repeatMode == RepeatMode.ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                                    when (state.repeatMode) {
                                        RepeatMode.OFF -> "Repeat, off"
                                        RepeatMode.ALL -> "Repeat, all"
                                        RepeatMode.ONE -> "Repeat, this song"
                                    },
                                    if (state.repeatMode != RepeatMode.OFF) colors.accent else colors.textPrimary,
                                    tooltip = "Repeat",
                                    onClick = cycle
                                )
                            }
                        }
                    }
                }
                // The indicator shares the column's scroll state. It is drawn after the column in
                // the same box, so it sits on top of it.
                ScrollIndicator(scrollState)
            }
        }
    }
}

// No-op handler for float values.
private fun Float.discard() = Unit

/**
 * Copies a measured width into the int state; SeekBar does the same update inline in its
 * onSizeChanged.
 */
private fun MutableIntState.syncWidth(size: IntSize) {
    intValue = size.width
}

// Fills the draw area with a triangle pointing down.
private fun DrawScope.drawDownTriangle(color: Color) {
    val triangle = Path().apply {
        moveTo(0f, 0f)
        lineTo(size.width, 0f)
        lineTo(size.width / 2f, size.height)
        close()
    }
    drawPath(
        path = triangle,
        color = color,
    )
}
/**
 * Square touch area for every ControlButton. The icon inside takes the size argument, 24 dp by
 * default.
 */
private val ControlIconSize = 36.dp

/**
 * Tooltip-wrapped 36 dp box that calls onClick through onPress and centres an icon of the given
 * size and tint. The tooltip text is separate from the spoken description, so shuffle and repeat
 * can announce their state while keeping a short tooltip.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ControlButton(
    vector: ImageVector,
    contentDescription: String,
    tint: Color,
    size: Dp = 24.dp,
    tooltip: String,
    onClick: () -> Unit,
) {
    WithTooltip(tooltip) {
        Box(
            modifier = Modifier
                .size(ControlIconSize)
                .onPress(onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = vector,
                contentDescription = contentDescription,
                modifier = Modifier.size(size),
                tint = tint,
            )
        }
    }
}
