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

private val SmallSpacing = 18.dp
private val IconSize = 36.dp
private val ButtonRadius = 18.dp
private val BottomSpacing = 18.dp
private val SectionSpacing = 24.dp
private val CornerRadius = 24.dp

/**
 * This scene is stateless apart from the lyrics flag and the scroll position. Everything else
 * comes in through parameters, and a null callback means the caller offers no handler for that
 * action.
 */
@Composable
fun NowPlayingScene(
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
) {
    // The colors are resolved once and shared by both the empty state and the content, so both
    // draw from the same theme.
    val colors = AppTheme.colors
    // The track is read once, so the null check above and the value passed to the content use the
    // same snapshot of playerState.
    val track = playerState.track
    // The empty state is shown only when there is neither a current track nor a pending one.
    if (track == null && playerState.pendingItem == null) {
        EmptyNowPlaying(colors = colors)
        return
    }

    var showLyrics by remember { mutableStateOf(false) }
    // The remembered state sits after the early return, so passing through the empty state drops
    // it. When a track appears again, the scroll position starts from the top and showLyrics is
    // false again.
    val scrollState = rememberScrollState()
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                // Without a padding the scene draws its own background.
                .then(if (padding == null) Modifier.background(colors.background) else Modifier),
    ) {
        // Here track can still be null, because the scene also gets this far when only
        // playerState.pendingItem is set. The content therefore takes a nullable track and must
        // handle that case.
        NowPlayingContent(
            playerState = playerState,
            imageContent = imageContent,
            backdropContent = backdropContent,
            coverAddress = coverAddress,
            onLikeClick = onLikeClick,
            onArtistClick = onArtistClick,
            subtitle = subtitle,
            isLiked = isLiked,
            showControls = showControls,
            padding = padding,
            errorMessage = errorMessage,
            timeDisplayMode = timeDisplayMode,
            onToggleTimeDisplay = onToggleTimeDisplay,
            onPrevClick = onPrevClick,
            onPlayPauseClick = onPlayPauseClick,
            onNextClick = onNextClick,
            onDetailsClick = onDetailsClick,
            onOpenCover = onOpenCover,
            onScrubTo = onScrubTo,
            rating = rating,
            onRateTrack = onRateTrack,
            shuffleActive = shuffleActive,
            onShuffleClick = onShuffleClick,
            selectedTab = selectedTab,
            onTabSelected = onTabSelected,
            controlsEnabled = controlsEnabled,
            repeatMode = repeatMode,
            onRepeatClick = onRepeatClick,
            onShowConnections = onShowConnections,
            onDisconnectServer = onDisconnectServer,
            listenerReading = listenerReading,
            volume = volume,
            onVolumeChange = onVolumeChange,
            lyrics = lyrics,
            onLyricsClick = onLyricsClick,
            upNextProvider = upNextProvider,
            historyProvider = historyProvider,
            compact = compact,
            track = track,
            colors = colors,
            scrollState = scrollState,
        )
    }
}

/**
 * The empty state always paints colors.background(), even when the caller passes a padding. It
 * does not follow the padding rule the main scene uses.
 */
@Composable
private fun EmptyNowPlaying(colors: ThemeColors) {
    // fillMaxSize lets Alignment.Center place the message in the middle of the whole available
    // area rather than at the top.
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
 * The content receives the colors and scroll state already resolved by the scene, so it does not
 * look them up again.
 */
@Composable
private fun NowPlayingContent(
    playerState: PlayerState,
    imageContent: @Composable (String, Modifier) -> Unit,
    backdropContent: (@Composable (String, Modifier) -> Unit)?,
    coverAddress: String?,
    onLikeClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    subtitle: String?,
    isLiked: Boolean,
    showControls: Boolean,
    padding: Dp?,
    errorMessage: String?,
    timeDisplayMode: TimeDisplayMode,
    onToggleTimeDisplay: (() -> Unit)?,
    onPrevClick: (() -> Unit)?,
    onPlayPauseClick: (() -> Unit)?,
    onNextClick: (() -> Unit)?,
    onDetailsClick: (() -> Unit)?,
    onOpenCover: (() -> Unit)?,
    onScrubTo: ((Float) -> Unit)?,
    rating: Int,
    onRateTrack: ((Int) -> Unit)?,
    shuffleActive: Boolean,
    onShuffleClick: (() -> Unit)?,
    selectedTab: Int,
    onTabSelected: ((Int) -> Unit)?,
    controlsEnabled: Boolean,
    repeatMode: RepeatMode,
    onRepeatClick: (() -> Unit)?,
    onShowConnections: (() -> Unit)?,
    onDisconnectServer: (() -> Unit)?,
    listenerReading: ListenerReading?,
    volume: Float,
    onVolumeChange: ((Float) -> Unit)?,
    lyrics: String?,
    onLyricsClick: (() -> Unit)?,
    upNextProvider: (() -> List<QueueItem>)?,
    historyProvider: (() -> List<QueueItem>)?,
    compact: Boolean,
    track: Track?,
    colors: ThemeColors,
    scrollState: ScrollState,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = track?.title ?: "",
            color = colors.primaryText,
        )
    }
}
