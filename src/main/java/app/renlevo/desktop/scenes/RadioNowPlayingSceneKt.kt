/*
 * Draws a live-radio now-playing screen from a PlayerState: a swipeable cover card, artist and
 * title text, a LIVE badge, a row of station and stop controls, and, outside compact mode, a
 * bordered row with volume, sleep and cast controls. The scene keeps no state of its own. Volume
 * comes in as a value and changes go back out through onVolumeChange. Each action is a nullable
 * lambda, and a null one hides its control or, for the station buttons, dims it. Only the cover
 * card and the volume line keep remembered state, for the swipe offset and for the measured width
 * and drag position.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.CardMotion
import app.renlevo.android.model.FlagCombiner
import app.renlevo.android.model.SwipeDecider
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopLocals
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.cardLayer
import app.renlevo.desktop.onPress
import app.renlevo.desktop.player.PlayerState
import app.renlevo.desktop.upnp.StationNameResolver
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun RadioNowPlayingScene(
    playerState: PlayerState,
    coverImage: @Composable (url: String, modifier: Modifier) -> Unit,
    volume: Float,
    onVolumeChange: ((Float) -> Unit)?,
    onStop: (() -> Unit)?,
    castDeviceName: String?,
    onCastClick: (() -> Unit)?,
    sleepMenuItems: (() -> List<MenuItem>)?,
    sleepActive: Boolean,
    coverOverlay: (@Composable (url: String, modifier: Modifier) -> Unit)? = null,
    coverSize: Dp = coverWidth,
    compact: Boolean = false,
    onPrevious: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // currentMedia may be null, so every read below goes through a safe call and falls back to
    // empty text or the radio icon.
    val media = playerState.currentMedia

    // Compact mode drops the background and top padding and adds bottom padding, so the scene can
    // sit inside a host surface rather than fill a screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (compact) Modifier else Modifier.background(colors.background))
            .padding(top = if (compact) 0.dp else 32.dp)
            .padding(horizontal = Spacing.Dimens.screenPadding)
            .padding(bottom = if (compact) Spacing.Dimens.screenPadding else 0.dp),
        verticalArrangement = if (compact) {
            // In compact mode the spaced items are also centred vertically, so a short column
            // floats in the middle of its space instead of starting at the top.
            Arrangement.spacedBy(Spacing.Dimens.columnGap(), Alignment.CenterVertically)
        } else {
            Arrangement.spacedBy(24.dp)
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RadioCoverCard(
            playerState = playerState,
            coverImage = coverImage,
            coverOverlay = coverOverlay,
            size = coverSize,
            onPrevious = onPrevious,
            onNext = onNext,
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = ListenerLabels.label(media?.artist),
                modifier = Modifier.widthIn(max = maxOf(coverSize, 320.dp)),
                color = colors.textPrimary,
                style = AppTypography.title.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )

            // The title is shown when present, else the subtitle; with both, the
            // subtitle becomes an upper-case caption below the title.
            val title = media?.title?.trim().orEmpty()
            // Because both strings are trimmed, a whitespace-only title or subtitle counts as
            // absent in the checks below.
            val subtitle = media?.subtitle?.trim().orEmpty()
            if (title.isNotEmpty()) {
                Text(
                    text = title,
                    color = colors.textSecondary,
                    style = AppTypography.body,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            } else if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    style = AppTypography.body,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // This caption appears only when both strings are present; with just a subtitle, the
            // branch above already shows it in body style.
            if (subtitle.isNotEmpty() && title.isNotEmpty()) {
                Text(
                    text = subtitle.uppercase(),
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.textTertiary,
                    style = AppTypography.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp),
                    maxLines = 1,
                )
            }
        }

        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(colors.surfaceElevated)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(colors.liveIndicator),
            )
            Text(
                text = "LIVE",
                color = colors.textPrimary,
                style = AppTypography.caption.copy(fontWeight = FontWeight.Black, letterSpacing = 1.0.sp),
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.screenPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The previous and next buttons are always laid out, even without a handler, so the
            // stop button keeps the same place in the row.
            StationStepButton(Icons.Filled.FastRewind, "Previous Station", onPrevious)
            // Stop is only shown when a handler is given.
            onStop?.let {
                WithTooltip("Stop") {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(colors.surfaceElevated)
                            .onPress(it),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Stop,
                            contentDescription = "Stop",
                            modifier = Modifier.size(28.dp),
                            tint = colors.textPrimary,
                        )
                    }
                }
            }
            StationStepButton(Icons.Filled.FastForward, "Next Station", onNext)
            // The bordered control row is skipped in compact mode, so this is the only place the
            // sleep button appears there.
            if (compact) {
                sleepMenuItems?.let { SleepButton(it, sleepActive) }
            }
        }

        // Volume, sleep and cast controls sit in a bordered row under the transport.
        if (!compact) {
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.surfaceElevated, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.rowGap()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both conditions must hold: a change handler and the player's showVolume flag. If
                // either is missing, the volume icon and line are left out entirely.
                if (onVolumeChange != null && playerState.showVolume) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = volumeIcon(volume),
                            contentDescription = "Volume",
                            modifier = Modifier.size(18.dp),
                            tint = colors.textSecondary,
                        )
                        Box(modifier = Modifier.width(160.dp)) {
                            RadioVolumeLine(
                                volume = volume,
                                onChange = onVolumeChange,
                            )
                        }
                    }
                }
                // In the full layout the sleep button sits here instead of in the transport row;
                // the compact branch above covers the other case.
                sleepMenuItems?.let { SleepButton(it, sleepActive) }
                // Cast button: opens the cast picker for the radio cover.
                onCastClick?.let { onCast ->
                    val label = castDeviceName?.let { StationNameResolver.resolve(it) } ?: "Play on a speaker or TV"
                    // The label is the resolved device name while casting, otherwise the fallback
                    // text. The same label is used for the tooltip and the icon's content
                    // description.
                    WithTooltip(label) {
                        Box(
                            modifier = Modifier.size(28.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = if (castDeviceName != null) castConnectedIcon else castIcon,
                                contentDescription = label,
                                modifier = Modifier
                                    .size(18.dp)
                                    .onPress { onOutputPressed("radio-cover", onCast) },
                                tint = if (castDeviceName != null) colors.accent else colors.textSecondary,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RadioCoverCard(
    playerState: PlayerState,
    coverImage: @Composable (url: String, modifier: Modifier) -> Unit,
    coverOverlay: (@Composable (url: String, modifier: Modifier) -> Unit)?,
    size: Dp,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
) {
    val colors = AppTheme.colors
    val media = playerState.currentMedia
    val artwork = media?.artworkUrl?.takeIf { it.isNotEmpty() }
    val coverShape = RoundedCornerShape(18.dp)
    // Two sources drive the horizontal offset. swipeOffset holds the resting or animating value,
    // swipeDrag holds the live finger position, and isDragging picks which one is read.
    val swipeOffset = remember { Animatable(0f) }
    var swipeDrag by remember { mutableFloatStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }
    val swipeState = rememberDraggableState { delta -> swipeDrag += delta }
    val decay = rememberSplineBasedDecay<Float>()
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // A swipe is measured against the cover width plus CoverSwipeGap in pixels. For example, a
    // 280dp cover at density 2 gives 560px plus the gap.
    val dismissDistancePx = with(density) { (size + CoverSwipeGap).toPx() }
    // Reading swipeDrag while dragging keeps the cover under the finger without launching an
    // animation on every delta.
    val currentOffsetX = if (isDragging) swipeDrag else swipeOffset.value
    val pauseScale = coverPauseScale(!playerState.isPlaying)

    val isCompact = DesktopLocals.compactLayout.current
    val highContrast = DesktopLocals.highContrast.current
    // The flag passed to CardMotion comes from FlagCombiner over the compact-layout and
    // high-contrast locals; how they combine is decided there.
    val motionEnabled = FlagCombiner.combine(isCompact, highContrast)
    val motionState = CardMotion.motionState(
        currentOffsetX,
        dismissDistancePx,
        motionEnabled
    )
    // With neither handler the drag modifier is disabled, so the cover does not move at all.
    val swipeEnabled = onPrevious != null || onNext != null

    Box(
        modifier = Modifier
            .size(size)
            .offset { IntOffset(currentOffsetX.roundToInt(), 0) }
            // A horizontal swipe on the cover steps to the previous or next station.
            .draggable(
                state = swipeState,
                orientation = Orientation.Horizontal,
                enabled = swipeEnabled,
                onDragStarted = { _ ->
                    swipeOffset.stop()
                    swipeDrag = swipeOffset.value
                    isDragging = true
                },
                onDragStopped = { velocity ->
                    val currentOffset = swipeDrag
                    swipeOffset.snapTo(currentOffset)
                    isDragging = false
                    swipeDrag = 0f
                    val direction = SwipeDecider.decide(
                        currentOffset,
                        decay.calculateTargetValue(currentOffset, velocity),
                        SwipeDecider.SwipeDirection.HORIZONTAL,
                        dismissDistancePx
                    )
                    coroutineScope.launch { swipeOffset.animateTo(0f) }
                    when {
                        // Swipe left is next; swipe right is previous.
                        direction < 0 -> onNext?.invoke()
                        // The station callbacks fire right away, while the cover is still
                        // animating back to zero in the launched coroutine.
                        direction > 0 -> onPrevious?.invoke()
                    }
                }
            ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    rotationY = motionState.rotation
                    // The pause scale multiplies the motion scale, so the pause shrink and the
                    // swipe effect both apply at once.
                    scaleX = motionState.scale * pauseScale
                    scaleY = motionState.scale * pauseScale
                    // The camera distance follows the drawn width, so the Y rotation looks the
                    // same at any cover size. A 560px-wide layer gives a distance of about 933.
                    cameraDistance = 1.6666666f * this.size.width
                }
                .cardLayer()
                .shadow(
                    elevation = minOf(if (colors.isDark) 36.dp else 22.dp, (size.value * 0.1f).dp),
                    shape = coverShape,
                    ambientColor = Color.Black,
                    spotColor = Color.Black
                )
                .clip(coverShape)
                .background(if (artwork == null) Color.White else colors.surface),
            contentAlignment = Alignment.Center,
        ) {
            if (artwork != null) {
                coverImage(artwork, Modifier.fillMaxSize())
                // The overlay is drawn after the image, so within the Box it sits on top of it.
                coverOverlay?.invoke(artwork, Modifier.fillMaxSize())
            } else {
                // The icon is wrapped in a lambda but is only invoked when there is no artist. Its
                // size is maxOf(40dp, 28% of the cover), so 280dp gives 78.4dp and 100dp gives
                // 40dp.
                val radioIcon = @Composable {
                    Icon(
                        imageVector = Icons.Filled.Radio,
                        contentDescription = null,
                        modifier = Modifier.size(maxOf(40.dp, size * 0.28f)),
                        tint = colors.accent,
                    )
                }
                val art = media?.artist
                if (art != null) {
                    // The backdrop is inset by 13% of the cover, which is 36.4dp on a 280dp cover.
                    RadioBlurredBackdrop(art, Modifier.fillMaxSize().padding(size * 0.13f))
                } else {
                    radioIcon()
                }
                // This subtitle is not trimmed, unlike in the text column, so a blank subtitle
                // still produces a song cover. It is drawn last, on top of the backdrop or icon.
                media?.subtitle?.let { song ->
                    RadioSongCover(song)
                }
            }
        }
    }
}

// Previous/next station button; dimmed and inactive without a handler.
@Composable
private fun StationStepButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: (() -> Unit)?,
) {
    val colors = AppTheme.colors
    WithTooltip(contentDescription) {
        // Without a handler, onPress is never attached, so the dimmed button takes no presses at
        // all rather than calling a no-op.
        Box(
            modifier = Modifier
                .size(44.dp)
                .alpha(if (onClick != null) 1f else 0.35f)
                .let { if (onClick != null) it.onPress(onClick) else it },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(20.dp),
                tint = colors.textPrimary,
            )
        }
    }
}

// Sleep timer button for the transport row, present in both
// the compact and full radio layouts. Tint flips to accent
// while a timer is armed.
@Composable
private fun SleepButton(items: () -> List<MenuItem>, active: Boolean) {
    val colors = AppTheme.colors
    WithTooltip("Sleep Timer") {
        // The menu items are passed as a lambda, not a list, so MenuButton decides when to build
        // them.
        MenuButton(items) {
            Box(
                modifier = Modifier.size(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Bedtime,
                    contentDescription = "Sleep Timer",
                    modifier = Modifier.size(18.dp),
                    tint = if (active) colors.accent else colors.textSecondary,
                )
            }
        }
    }
}

// Thin volume line: tap or drag along it to set the volume.
@Composable
private fun RadioVolumeLine(volume: Float, onChange: (Float) -> Unit) {
    val colors = AppTheme.colors
    // The width starts at 1, not 0, so a tap or drag before the first measurement divides by 1
    // instead of by zero.
    var width by remember { mutableIntStateOf(1) }
    var dragPx by remember { mutableFloatStateOf(0f) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(14.dp)
            .onSizeChanged { width = it.width }
            .pointerInput(Unit) {
                // Click-to-set anywhere along the line.
                detectTapGestures { o -> onChange((o.x / width).coerceIn(0f, 1f)) }
            }
            .pointerInput(Unit) {
                // Drag-to-set.
                detectHorizontalDragGestures(
                    onDragStart = { dragPx = it.x; onChange((dragPx / width).coerceIn(0f, 1f)) },
                    onHorizontalDrag = { _, drag -> dragPx += drag; onChange((dragPx / width).coerceIn(0f, 1f)) },
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Track (neutral) + value fill (accent).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(CircleShape)
                .background(colors.surfaceElevated),
        )
        // The fill is drawn over the full-width track and covers the clamped volume's share of it.
        // For example, a volume of 0.4 fills 40% of the line.
        Box(
            modifier = Modifier
                .fillMaxWidth(volume.coerceIn(0f, 1f))
                .height(4.dp)
                .clip(CircleShape)
                .background(colors.accent),
        )
    }
}

/**
 * This is the default cover size for RadioNowPlayingScene. At 280dp, it is also below the 320dp
 * floor used for the artist text width.
 */
private val coverWidth: Dp = 280.dp


/**
 * The cast button switches between these two icons depending on whether castDeviceName is
 * non-null.
 */
val castIcon: ImageVector = Icons.Filled.Cast

val castConnectedIcon: ImageVector = Icons.Filled.CastConnected

/** Logs which output button was pressed, then opens the picker. */
fun onOutputPressed(output: String, openPicker: () -> Unit) {
    // The press is written to standard output before the picker callback runs, so the log line
    // comes first even if the picker throws.
    println("[output/$output] pressed, opening the picker")
    openPicker()
}
