package app.renlevo.desktop.scenes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.ArtworkSize
import app.renlevo.android.model.MotionSettings
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.SkipInterval
import app.renlevo.android.model.SwipeMath
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.CreditLine
import app.renlevo.desktop.LinkText
import app.renlevo.desktop.LocalAnimationsEnabled
import app.renlevo.desktop.LocalSwipeChangeAnimation
import app.renlevo.desktop.LocalTrackChangeAnimation
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.SleepTimer
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rememberTitleText
import app.renlevo.desktop.player.PlayerState

import kotlin.math.abs
import kotlin.math.roundToInt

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
        // Tall boxes keep an extra 60dp clear at the top.
        val topInset = if (boxScope.maxHeight >= 1000.dp) 60.dp else 0.dp
        // Height kept free for the text and controls. It is 28dp more when a rating row may
        // appear. This test also counts the alternate layout, while the rating row itself requires
        // a track.
        val reserved = if (onRate != null && (track != null || state.usesAlternateLayout) && ratingEnabled) 400.dp else 372.dp
        val available = boxScope.maxHeight - reserved - topInset
        // The cover never exceeds the panel width minus 60dp, and never drops below 110dp. For
        // example, with a 900dp-high box, a 500dp panel and the rating row: available is 900 - 400
        // - 0 = 500, so min(440, 500) gives 440dp.
        maxOf(110.dp, minOf(fixedHeight - 60.dp, available))
    } else {
        // The cover grows by 0.45dp per dp of height above 560dp and is capped at 62% of the
        // width, then clamped to 180..340dp. For an 800dp by 400dp box, grown is 288 but the width
        // cap is 248, so the result is 248dp. Below 560dp high it stays at 180dp.
        val grown = 180.dp + (boxScope.maxHeight - 560.dp) * 0.45f
        minOf(340.dp, maxOf(180.dp, minOf(grown, boxScope.maxWidth * 0.62f)))
    }
    // The user scale is applied after the clamps, so the final cover can fall outside the 110dp
    // and 340dp bounds.
    val coverSize = baseSize * artworkSize.scale

    // The alternate layout gets only the computed cover size. The swipe, rating, seek bar and
    // transport code below does not apply to it.
    if (state.usesAlternateLayout) {
        AlternateNowPlayingLayout(
            state, artwork, progress, onSeek, onBarClick, title, onTitleClick, onClose, isExpanded, overlay,
            coverSize, fixedHeight != null, onOpenQueue, onOpenLyrics
        )
    } else {
        Row(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // With no fixed panel, the column fills the height and spaces its items apart.
                // With a fixed panel, the minimum height plus CenterVertically centres short
                // content, and taller content scrolls.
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
                    val animationsEnabled = LocalAnimationsEnabled.current
                    // The artwork scale is driven by the paused state, so the cover changes size
                    // when playback stops.
                    val artworkScale = animatedArtworkScale(!state.isPlaying)
                    val trackChangeAnimation = LocalTrackChangeAnimation.current
                    val swipeChangeAnimation = LocalSwipeChangeAnimation.current
                    val swipeOffset = remember { Animatable(0f) }
                    var dragOffset by remember { mutableStateOf(0f) }
                    var isDragging by remember { mutableStateOf(false) }
                    // Raw drag deltas accumulate here. On drag start this value is seeded from the
                    // running animation, so grabbing a cover mid-slide continues from where it is
                    // instead of jumping.
                    val draggableState = rememberDraggableState { delta -> dragOffset += delta }
                    val decay = rememberSplineBasedDecay<Float>()
                    var changedBySwipe by remember { mutableStateOf(false) }
                    val density = LocalDensity.current
                    // Distance between neighbouring artwork pages
                    val pageWidthPx = with(density) { (coverSize + PageGap).toPx() }
                    val trackId = track?.id
                    // Seeded with the track shown at first composition, so the first run of the
                    // change effect sees the same id and does not animate.
                    var lastTrack by remember { mutableStateOf(state.currentIndex to trackId) }
                    var swipedToTrackId by remember { mutableStateOf<String?>(null) }
                    var swipedFromTrackId by remember { mutableStateOf<String?>(null) }

                    // Once the track a swipe aimed at has become current, the offset is reset to 0
                    // so the new cover sits centred. Clearing swipedToTrackId ends the unshifted
                    // drawing chosen at the offset selection below.
                    LaunchedEffect(trackId, swipedToTrackId) {
                        if (swipedToTrackId != null && swipedToTrackId == trackId) {
                            swipeOffset.snapTo(0f)
                            swipedToTrackId = null
                        }
                    }
                    // Handles every change of the current track. lastTrack is updated before any
                    // early return, so the next change is always compared against the track shown
                    // now. If only the index moved and the id is unchanged, nothing animates.
                    LaunchedEffect(trackId, state.currentIndex) {
                        val (previousIndex, previousId) = lastTrack
                        lastTrack = state.currentIndex to trackId
                        if (previousId == trackId) return@LaunchedEffect
                        // If the track that just left is the one a swipe started from, the gesture
                        // has already moved the artwork. Marking changedBySwipe makes the swipe
                        // animation setting, not the track change setting, decide whether the
                        // covers animate.
                        if (swipedFromTrackId != null && swipedFromTrackId == previousId) {
                            // The swipe gesture has already moved the artwork
                            changedBySwipe = true
                            swipedFromTrackId = null
                            return@LaunchedEffect
                        }
                        changedBySwipe = false
                        swipedToTrackId = null
                        // With animations off, or with swipe animation off, the cover is just
                        // recentred. Swipe flags have already been cleared above, so a stale swipe
                        // cannot claim a later change.
                        if (!animationsEnabled || !swipeChangeAnimation) {
                            swipeOffset.snapTo(0f)
                            return@LaunchedEffect
                        }
                        // For a change not made by a swipe, the new cover slides in from the side
                        // of travel. With a page width of 300px, moving to a higher index snaps
                        // the offset to +300px and animates it back to 0.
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
                                        // The release point is projected with the fling decay, so
                                        // a fast flick counts even if it is let go short of half a
                                        // page. With a 300px page, a projected landing left of
                                        // -150px goes to the next track, provided onNext exists
                                        // and the queue has a next entry. Otherwise the cover
                                        // springs back to 0.
                                        target < -threshold && onNext != null && next != null -> {
                                            // Both ids are set before the animation and before
                                            // onNext. When the track changes, the change effect
                                            // then recognises it as this swipe, and the reset
                                            // effect knows which track to wait for.
                                            swipedFromTrackId = trackId
                                            swipedToTrackId = next.id
                                            swipeOffset.animateTo(-pageWidthPx, initialVelocity = velocity)
                                            onNext()
                                        }
                                        // Mirror of the next case: dragging right past half a
                                        // page, measured after projection, moves to the previous
                                        // queue entry. At the start of the queue there is none, so
                                        // the cover springs back.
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
                        // While dragging, the cover follows the finger directly. While a swipe's
                        // target track is not yet current, the pages are drawn unshifted.
                        // Otherwise the animated offset is used.
                        val offset = when {
                            isDragging -> dragOffset
                            swipedToTrackId != null && swipedToTrackId != trackId -> 0f
                            else -> swipeOffset.value
                        }
                        // changedBySwipe chooses which user setting applies to the change that
                        // just happened.
                        val animate = MotionSettings.shouldAnimate(
                            animationsEnabled,
                            if (changedBySwipe) swipeChangeAnimation else trackChangeAnimation
                        )
                        // Neighbouring covers are composed only when SwipeMath gives a positive
                        // alpha for the current offset. At the ends of the queue the missing
                        // neighbour is simply not drawn.
                        val neighborAlpha = SwipeMath.neighborAlpha(offset)
                        if (neighborAlpha > 0f) {
                            state.queue.getOrNull(state.currentIndex - 1)?.let { previous ->
                                CoverArtPage(offset, pageWidthPx, animate, artwork, colors, previous.coverArtId, -1, neighborAlpha, null)
                            }
                            state.queue.getOrNull(state.currentIndex + 1)?.let { next ->
                                CoverArtPage(offset, pageWidthPx, animate, artwork, colors, next.coverArtId, 1, neighborAlpha, null)
                            }
                        }
                        // The current cover is placed after its neighbours, so it is drawn on top
                        // of them. Only the current cover receives coverMessage.
                        CoverArtPage(offset, pageWidthPx, animate, artwork, colors, track?.coverArtId, 0, 1f, coverMessage)
                        // The overlay is hidden while a cover message is shown.
                        if (coverMessage == null) {
                            overlay?.let { content ->
                                content(
                                    track?.coverArtId,
                                    Modifier
                                        .fillMaxSize()
                                        .offset { IntOffset(offset.roundToInt(), 0) }
                                        .graphicsLayer {
                                            // The overlay fades as its cover moves away from
                                            // centre. At half a page off it has alpha 0.5, and at
                                            // one page or more it reaches 0. The pageWidthPx check
                                            // guards the division.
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
                                    // Uses the track title, then the stream title, then the
                                    // station name, then an empty string.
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
                                // The secondary row is composed only when there is something to
                                // put in it.
                                if (credits.isNotEmpty() || subtitle != null || album != null) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Credits take precedence, so the stream description is
                                        // shown only for entries without credits.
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
                                        // The separator appears only when something precedes the
                                        // album name.
                                        if ((credits.isNotEmpty() || subtitle != null) && album != null) {
                                            Text(text = "\u00b7", color = colors.textTertiary, style = secondaryStyle)
                                        }
                                        album?.let { albumName ->
                                            val albumId = track?.albumId
                                            // The album is clickable only when it has an id to
                                            // open.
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
                            // The favourite button is shown only when a toggle callback is
                            // supplied.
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
                        // The rating row needs a track, a callback and the rating setting enabled.
                        if (onRate != null && track != null && ratingEnabled) {
                            // Star under the pointer, previewed instead of the stored rating
                            var hoveredRating by remember(track.id) { mutableStateOf<Int?>(null) }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(3.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                repeat(5) { index ->
                                    val star = index + 1
                                    val interactionSource = remember { MutableInteractionSource() }
                                    val hovered by interactionSource.collectIsHoveredAsState()
                                    // Each star claims the preview on hover. On hover exit it
                                    // clears the preview only if it still owns it, so moving
                                    // between stars does not wipe the new star's preview,
                                    // whichever event arrives first.
                                    LaunchedEffect(hovered) {
                                        if (hovered) {
                                            hoveredRating = star
                                        } else if (hoveredRating == star) {
                                            hoveredRating = null
                                        }
                                    }
                                    // The hover preview replaces the stored rating. Hovering star
                                    // 4 with a stored rating of 2 fills stars 1 to 4.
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
                                // A rating of 0 means unrated, so the clear button appears only
                                // when a rating exists, and it sends 0.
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
                        val duration = state.duration
                        // A zero or negative duration gives 0 instead of dividing by it. A
                        // position of 90000 in 180000 gives 0.5.
                        val playedFraction = if (duration > 0L) (state.position.toFloat() / duration).coerceIn(0f, 1f) else 0f
                        // Holds the fraction under the pointer while seeking, so the slider and
                        // time labels show the target before it is committed.
                        var seekPreview by remember { mutableStateOf<Float?>(null) }
                        val sliderValue = seekPreview ?: playedFraction
                        // A preview of 0.25 on a 240000 duration shows 60000. Negative positions
                        // are shown as 0.
                        val shownPosition = seekPreview?.let { (it * duration).toLong().coerceAtLeast(0L) }
                            ?: state.position.coerceAtLeast(0L)
                        Column(
                            modifier = Modifier
                                .widthIn(max = if (fixedHeight != null) fixedHeight - 76.dp else 600.dp)
                                .fillMaxWidth()
                        ) {
                            val positionLabel = DurationFormatter.format(shownPosition)
                            // Same guard as the played fraction, so buffering never draws past the
                            // ends.
                            val bufferedFraction = if (duration > 0L) {
                                (state.bufferedPosition.toFloat() / duration).coerceIn(0f, 1f)
                            } else {
                                0f
                            }
                            SeekBar(
                                sliderValue,
                                { fraction ->
                                    onSeekTo(fraction)
                                    // Clearing the preview after committing lets the slider follow
                                    // playback again.
                                    seekPreview = null
                                },
                                bufferedFraction,
                                state.isBuffering,
                                state.canSeek,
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
                                        // The badge needs a track and the setting enabled. A
                                        // supplied qualityLabel replaces the track's own label,
                                        // and the flag passed after it records that an override is
                                        // in use.
                                        val badge = track?.takeIf { showQualityBadge }?.let { QualityBadgeInfo.fromTrack(it) }
                                        badge?.let { info ->
                                            QualityBadge(qualityLabel ?: info.label, info.detail, qualityLabel != null, highlightQuality)
                                        }
                                        // The sleep timer only fits on wide enough panels
                                        val timer = sleepTimer?.takeIf { (fixedHeight ?: 600.dp) >= 400.dp }
                                        timer?.let { SleepTimerChip(it) }
                                    }
                                }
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
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Spacing.large),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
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
                            // Skip buttons appear only for a positive interval. The 10-second
                            // icons are used when there is no icon for the interval.
                            if (skipSeconds > 0 && onSkip != null) {
                                val icon = SkipIcons.forInterval(SkipInterval.fromSeconds(skipSeconds), false)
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
                                val icon = SkipIcons.forInterval(SkipInterval.fromSeconds(skipSeconds), true)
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
                            // Only repeat-one uses the distinct icon. Any mode other than off is
                            // tinted as active.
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
                // Placed after the column inside the same box, so it is drawn over the scrolling
                // content.
                ScrollIndicator(scrollState)
            }
        }
    }
}
