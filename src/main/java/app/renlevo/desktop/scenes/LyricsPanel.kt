/*
 * Renders lyrics for the current track in a Compose panel and chooses one of four views: empty,
 * loading, plain unsynced text, or a synced scrolling list. The synced view keeps two pieces of
 * shared state, the sampled playback position and the active line index, in a frame loop. A second
 * effect scrolls the list whenever the index changes. Each row then derives its color, depth,
 * scale and karaoke highlight from its distance to that index. The pure helpers at the end do the
 * index lookup and the per-word fade math that the composables call.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.KaraokeMode
import app.renlevo.android.model.KaraokeWordSpan
import app.renlevo.android.model.LyricCueLine
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.LyricsActiveLineColor
import app.renlevo.android.model.LyricsAnimationSpeed
import app.renlevo.android.model.LyricsLineDepth
import app.renlevo.android.model.LyricsLineScale
import app.renlevo.android.model.LyricsSecondaryLine
import app.renlevo.android.model.LyricsTextScale
import app.renlevo.android.model.LyricsTextSize
import app.renlevo.android.model.cueWordSpans
import app.renlevo.android.model.instrumentalProgress
import app.renlevo.android.model.karaokeWordSpans
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopLocals
import app.renlevo.desktop.onPress
import app.renlevo.desktop.romanization.Romanizer
import app.renlevo.desktop.system.DesktopTextScaleReset

/**
 * Height of the spacer item placed before the first line, so line i sits at list item i + 1.
 */
private val LeadInHeight = 40.dp
/**
 * Height of the spacer item placed after the last line, which gives the list room to scroll the
 * final lines toward the top.
 */
private val RunOutHeight = 200.dp

/**
 * Lyrics view for the current track.
 *
 *  - [positionMs]: supplies the current playback position.
 *  - [animationSpeed]: drives the active-line scale spring and the line color fade.
 *  - [showBlur]: inactive lines blur by their distance from the active line.
 *  - [textSize]: the line point sizes and row spacing.
 *  - [activeColor]: WHITE paints the active line white, otherwise the theme accent.
 *  - [hasTrack]: when false an empty state is shown instead of lyrics.
 *  - [isPlaying]: the position is followed every frame only while playing.
 *  - [onSeek]: when set, tapping a timed line seeks to its start.
 *  - [embedded]: no background and no divider; [fullscreen]: no divider.
 */
@Composable
fun LyricsPanel(
    lyrics: Lyrics?,
    isLoading: Boolean,
    positionMs: () -> Long,
    animationSpeed: LyricsAnimationSpeed = LyricsAnimationSpeed.DEFAULT,
    showBlur: Boolean = true,
    textSize: LyricsTextSize = LyricsTextSize.DEFAULT,
    activeColor: LyricsActiveLineColor = LyricsActiveLineColor.DEFAULT,
    hasTrack: Boolean = true,
    isPlaying: Boolean = true,
    onSeek: ((Long) -> Unit)? = null,
    karaokeMode: KaraokeMode = KaraokeMode.LINE_ONLY,
    secondaryLine: LyricsSecondaryLine = LyricsSecondaryLine.OFF,
    centered: Boolean = false,
    fullscreen: Boolean = false,
    embedded: Boolean = false,
) {
    val colors = AppTheme.colors
    // Faint divider color at 8% of the onSurface color; it is captured here so the draw lambda
    // reads a ready value.
    val dividerColor = colors.onSurface.copy(alpha = 0.08f)
    val backdrop = Modifier
        .fillMaxSize()
        .then(if (embedded) Modifier else Modifier.background(colors.surface))
    // A 1px divider along the leading edge.
    val divider = if (!fullscreen && !embedded) {
        Modifier.drawBehind {
            drawRect(color = dividerColor, size = Size(1f, size.height))
        }
    } else {
        Modifier
    }
    Box(modifier = backdrop.then(divider)) {
        // Order matters here: a missing track wins over loading, and loading wins over empty
        // lyrics. Lyrics flagged as unsynced that still carry any start time fall through to the
        // synced view.
        when {
            !hasTrack -> LyricsEmptyState("Nothing playing", "Start a track to see lyrics here.")
            isLoading -> Centered {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = colors.primary,
                    strokeWidth = 2.dp,
                )
            }
            lyrics == null || lyrics.lines.isEmpty() ->
                LyricsEmptyState("No lyrics", "No lyrics are available for this track.")
            !lyrics.synced && lyrics.lines.all { it.startMs == null } -> UnsyncedLyrics(lyrics, secondaryLine)
            else -> DesktopTextScaleReset {
                SyncedLyrics(
                    lyrics,
                    positionMs,
                    karaokeMode,
                    onSeek,
                    secondaryLine,
                    centered,
                    LyricsAnimationSpeed.resolve(animationSpeed, !DesktopLocals.animationsEnabled.current),
                    textSize,
                    activeColor,
                    isPlaying,
                    showBlur,
                )
            }
        }
    }
}

/**
 * Holds the synced view's state: a frame loop writes currentPositionMs and currentLineIndex, a
 * scroll effect reacts to the index, and every row is restyled from both on recomposition.
 */
@Composable
private fun SyncedLyrics(
    lyrics: Lyrics,
    positionMs: () -> Long,
    karaokeMode: KaraokeMode,
    onSeek: ((Long) -> Unit)?,
    secondaryLine: LyricsSecondaryLine,
    centered: Boolean,
    animationSpeed: LyricsAnimationSpeed,
    textSize: LyricsTextSize,
    activeColor: LyricsActiveLineColor,
    isPlaying: Boolean,
    showBlur: Boolean,
) {
    val colors = AppTheme.colors
    val listState = rememberLazyListState()
    // Measured width of the list in dp; the text scale follows it.
    var widthDp by remember { mutableStateOf(0f) }
    val density = LocalDensity.current
    // widthDp starts at 0 until the first size callback, so the first frame is scaled for a zero
    // width and corrects once measured.
    val textScale = LyricsTextScale.forWidth(widthDp, textSize)
    val activeLineColor = if (activeColor == LyricsActiveLineColor.WHITE) Color.White else colors.primary
    val shadow = Shadow(
        color = Color.Black.copy(alpha = 0.16f),
        offset = Offset(0f, 1f * density.density),
        blurRadius = 2f * density.density,
    )
    // Start times are copied once per lyrics object, so the per-frame loop does not map the lines
    // again.
    val lineStarts = remember(lyrics) { lyrics.lines.map { it.startMs } }
    // Both values are keyed on lyrics, so new lyrics reset the index to -1 and the position to 0
    // before the loop samples again.
    var currentLineIndex by remember(lyrics) { mutableIntStateOf(-1) }
    var currentPositionMs by remember(lyrics) { mutableLongStateOf(0L) }
    // Restarts whenever lyrics, karaokeMode or isPlaying change. While paused it samples exactly
    // once and the coroutine ends, so the position is not refreshed again until one of those keys
    // changes.
    LaunchedEffect(lyrics, karaokeMode, isPlaying) {
        // Samples the position once, then every frame while playing.
        while (true) {
            val now = positionMs()
            // Written every pass, which recomposes any row that reads it, such as the rest bar and
            // the karaoke line.
            currentPositionMs = now
            val index = activeLineIndex(lineStarts, now)
            if (index != currentLineIndex) currentLineIndex = index
            if (!isPlaying) break
            // Suspends until the next frame, so the loop samples at most once per displayed frame
            // instead of spinning.
            withFrameMillis { }
        }
    }
    // Runs again each time the active line changes or the speed changes. An index of -1, meaning
    // before the first timed line, leaves the scroll position alone.
    LaunchedEffect(currentLineIndex, animationSpeed) {
        val index = currentLineIndex
        if (index >= 0) {
            // +1 skips the lead-in item.
            if (animationSpeed.springStiffness == null) {
                listState.scrollToItem(index + 1)
            } else {
                listState.animateScrollToItem(index + 1)
            }
        }
    }
    // Maps line index to romanized text; it is empty unless romanization is selected, so
    // romanized[index] is then null for every row.
    val romanized = remember(lyrics, secondaryLine) {
        if (secondaryLine == LyricsSecondaryLine.ROMANIZATION) {
            Romanizer.romanize(lyrics.lines.map { it.text })
        } else {
            emptyMap()
        }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = if (centered) Spacing.large else Spacing.medium)
            .onSizeChanged { widthDp = it.width / density.density },
        state = listState,
        verticalArrangement = Arrangement.spacedBy(textSize.lineSpacingDp.dp),
    ) {
        item("lead-in") { Spacer(modifier = Modifier.height(LeadInHeight)) }
        // Rows are keyed by their index, so a row keeps its animation state only while its
        // position in the list is unchanged.
        items(lyrics.lines.size, key = { it }) { index ->
            val line = lyrics.lines[index]
            val startMs = line.startMs
            val secondary = romanized[index]
            // Only the active row asks for rest progress; every other row gets null and so shows
            // no rest bar.
            val restProgress = if (index == currentLineIndex) {
                instrumentalProgress(lyrics.lines, index, currentPositionMs)
            } else {
                null
            }
            // Active, past and upcoming lines each get their own color: the chosen active color,
            // muted and variant.
            val baseColor = if (index == currentLineIndex) {
                activeLineColor
            } else if (index < currentLineIndex) {
                colors.onSurfaceMuted
            } else {
                colors.onSurfaceVariant
            }
            // Both depth values depend only on the row index and the active index, so they change
            // for all rows each time the active line moves.
            val alpha = LyricsLineDepth.alpha(index, currentLineIndex, LyricsLineDepth.defaultFalloff)
            val blurDp = LyricsLineDepth.blurDp(index, currentLineIndex, enabled = showBlur)
            val activeFontSize = activeLineFontSize(centered, textScale, textSize)
            val inactiveFontSize = inactiveLineFontSize(centered, textScale, textSize)
            // The last argument is 1.0 when centered and 0.92 otherwise; the result is the target
            // scale that the spring below moves toward.
            val targetScale = LyricsLineScale.scaleFor(
                index == currentLineIndex,
                activeFontSize,
                inactiveFontSize,
                if (centered) 1.0f else 0.92f,
            )
            val stiffness = animationSpeed.springStiffness
            // Without a spring the scale jumps straight to its target.
            val scale by if (stiffness == null) {
                rememberUpdatedState(targetScale)
            } else {
                animateFloatAsState(
                    targetValue = targetScale,
                    animationSpec = spring(dampingRatio = animationSpeed.springDampingRatio, stiffness = stiffness),
                    label = "lyricScale",
                )
            }
            val fadeMs = animationSpeed.colorFadeMs
            // Only the active font size is converted to pixels here and handed to lyricLineHeight,
            // together with the live scale read through a lambda.
            val fontSizePx = activeFontSize * density.density
            // Depth alpha multiplies the color's own alpha: a base alpha of 0.8 with a depth alpha
            // of 0.5 fades toward 0.4 over fadeMs.
            val lineColor by animateColorAsState(
                targetValue = baseColor.copy(alpha = baseColor.alpha * alpha),
                animationSpec = tween(durationMillis = fadeMs),
                label = "lyricColor",
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .lyricLineHeight(fontSizePx) { scale }
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        // Start-aligned text scales from its left edge so the start of the line
                        // stays put; centered text scales from the middle.
                        transformOrigin = TransformOrigin(if (centered) 0.5f else 0.0f, 0.5f)
                    }
                    .let { if (blurDp > 0f) it.blur(blurDp.dp) else it }
                    .let {
                        // Only timed lines respond to a tap, and only when a seek handler is
                        // given.
                        if (onSeek != null && startMs != null) it.onPress { onSeek(startMs) } else it
                    },
            ) {
                // A blank active line that has rest progress shows only the bar in place of text.
                // A non-blank one shows its text and then the bar below it.
                if (restProgress != null && line.text.isBlank()) {
                    InstrumentalLine(restProgress, activeLineColor, paddingTop = 12.dp, paddingBottom = 12.dp)
                } else if (index == currentLineIndex && karaokeMode == KaraokeMode.WORD_BY_WORD &&
                    startMs != null && line.text.isNotBlank()
                ) {
                    val nextStartMs = lyrics.lines.getOrNull(index + 1)?.startMs
                    // Remembered per row and keyed on lyrics, so the cue line is looked up once
                    // rather than on every position update.
                    val cueLine = remember(lyrics) { lyrics.cueLineAt(index) }
                    KaraokeActiveLine(
                        line.text,
                        startMs,
                        nextStartMs,
                        cueLine,
                        currentPositionMs,
                        activeLineColor,
                        lyricLineStyle(true, centered, textScale, textSize, shadow),
                        if (centered) TextAlign.Center else TextAlign.Start,
                    )
                } else {
                    Text(
                        text = line.text.ifBlank { " " },
                        modifier = Modifier.fillMaxWidth(),
                        color = lineColor,
                        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                        style = lyricLineStyle(index == currentLineIndex, centered, textScale, textSize, shadow),
                    )
                }
            }
            if (restProgress != null && line.text.isNotBlank()) {
                InstrumentalLine(restProgress, activeLineColor, paddingTop = 12.dp, paddingBottom = 8.dp)
            }
            if (secondary != null) {
                // The secondary line reuses the muted color scaled by the same depth alpha, but it
                // jumps to that color without the animated fade.
                Text(
                    text = secondary,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.onSurfaceMuted.copy(
                        alpha = colors.onSurfaceMuted.alpha *
                            LyricsLineDepth.alpha(index, currentLineIndex, LyricsLineDepth.defaultFalloff),
                    ),
                    style = AppTypography.bodySmall.copy(fontSize = (12.0f * textScale).sp),
                )
            }
        }
        item("run-out") { Spacer(modifier = Modifier.height(RunOutHeight)) }
    }
}

/**
 * A small rounded progress bar for an instrumental gap: a track at 22% alpha with a fill whose
 * width fraction is the eased progress.
 */
@Composable
private fun InstrumentalLine(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
    widthDp: Dp = 96.dp,
    heightDp: Dp = 4.dp,
    paddingTop: Dp = 12.dp,
    paddingBottom: Dp = 12.dp,
) {
    // Eases toward the sampled progress so the fill doesn't step.
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 250, easing = LinearEasing),
        label = "instrumentalLine",
    )
    // Clipping to CircleShape before the backgrounds rounds both ends of the track and of the fill
    // inside it.
    Box(
        modifier = modifier
            .padding(top = paddingTop, bottom = paddingBottom)
            .width(widthDp)
            .height(heightDp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.22f)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(animatedProgress)
                .background(color),
        )
    }
}

/**
 * The active line in word-by-word mode: the whole line is drawn dimmed and each
 * word brightens as the position moves through its timing.
 */
@Composable
private fun KaraokeActiveLine(
    text: String,
    lineStartMs: Long,
    nextStartMs: Long?,
    cueLine: LyricCueLine?,
    positionMs: Long,
    activeColor: Color,
    style: TextStyle,
    textAlign: TextAlign = TextAlign.Start,
) {
    // Word spans from a cue line win; otherwise they are derived from the plain text between this
    // line's start and the next line's start. Either source may give null.
    val words = remember(cueLine, text, lineStartMs, nextStartMs) {
        cueLine?.let { cueWordSpans(it) } ?: lineWordSpans(text, lineStartMs, nextStartMs)
    }
    // The line end comes from the cue line if there is one, otherwise from the next line's start
    // narrowed to Int; with neither it stays null, and each word then falls back further inside
    // karaokeWordAlpha.
    val lineEndMs = cueLine?.endMs ?: nextStartMs?.toInt()
    val annotated = buildAnnotatedString {
        // The whole text is first appended at 0.35 alpha; each word's addStyle then overrides its
        // own character range, so any text between words stays dim.
        if (words != null) {
            withStyle(SpanStyle(color = activeColor.copy(alpha = 0.35f))) {
                append(text)
            }
            for (i in words.indices) {
                addStyle(
                    SpanStyle(color = activeColor.copy(alpha = karaokeWordAlpha(words, i, lineEndMs, positionMs))),
                    words[i].start,
                    words[i].end,
                )
            }
        } else {
            // Without word spans, the active line is drawn fully in the active color with no
            // per-word fade.
            withStyle(SpanStyle(color = activeColor)) {
                append(text)
            }
        }
    }
    Text(
        text = annotated,
        modifier = Modifier.fillMaxWidth(),
        textAlign = textAlign,
        style = style,
    )
}

/** Word spans of a plain line, timed from its start to the next line's start. */
fun lineWordSpans(text: String, lineStartMs: Long, nextStartMs: Long?): List<KaraokeWordSpan>? =
    karaokeWordSpans(text, null, lineStartMs, nextStartMs, KaraokeMode.WORD_BY_WORD)

/**
 * Alpha of a word at [positionMs]: 0.35 before it starts, rising to 1 by its end.
 * A word without an end runs until the next later word, the line's end, or 600 ms.
 */
fun karaokeWordAlpha(words: List<KaraokeWordSpan>, index: Int, lineEndMs: Int?, positionMs: Long): Float {
    // The end falls back in order: the word's own end, the start of the first word in the list
    // that starts later, the line end, then start + 600 ms.
    val word = words[index]
    val endMs = word.endMs
        ?: words.firstOrNull { it.startMs > word.startMs }?.startMs
        ?: lineEndMs
        ?: (word.startMs + 600)
    // The duration is kept at 1 ms or more, so a zero or backward span does not divide by zero and
    // the word simply jumps to full alpha once reached.
    val durationMs = (endMs - word.startMs).coerceAtLeast(1)
    // For example, a word from 1000 to 1500 ms at position 1250 gives 250/500 = 0.5, so 0.35 +
    // 0.65 * 0.5 = 0.675. Before the start the ratio clamps to 0, giving 0.35; past the end it
    // clamps to 1, giving 1.0.
    return (0.35 + 0.65 * ((positionMs - word.startMs).toDouble() / durationMs).coerceIn(0.0, 1.0)).toFloat()
}

/**
 * Shared by the no-track and no-lyrics cases: a muted lyrics icon, a title and a centered message.
 */
@Composable
private fun LyricsEmptyState(title: String, message: String) {
    val colors = AppTheme.colors
    Centered {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative, so it has no content description.
            Icon(
                imageVector = Icons.Filled.Lyrics,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = colors.onSurfaceMuted,
            )
            Text(title, color = colors.onSurfaceVariant, style = AppTypography.titleMedium)
            Text(
                message,
                color = colors.onSurfaceMuted,
                textAlign = TextAlign.Center,
                style = AppTypography.bodySmall,
            )
        }
    }
}

/**
 * Shows all lines at a fixed size and color. It reads no position, highlights nothing and never
 * scrolls by itself.
 */
@Composable
private fun UnsyncedLyrics(lyrics: Lyrics, secondaryLine: LyricsSecondaryLine) {
    val colors = AppTheme.colors
    val romanized = remember(lyrics, secondaryLine) {
        if (secondaryLine == LyricsSecondaryLine.ROMANIZATION) {
            Romanizer.romanize(lyrics.lines.map { it.text })
        } else {
            emptyMap()
        }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.large),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each line and its optional romanization are grouped in one item, so the pair stays
        // together when the list scrolls.
        items(lyrics.lines.size, key = { it }) { index ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = lyrics.lines[index].text,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.onSurface,
                    style = AppTypography.bodyLarge.copy(fontSize = 15.sp),
                )
                romanized[index]?.let { secondary ->
                    Text(
                        text = secondary,
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.onSurfaceVariant,
                        style = AppTypography.bodyLarge.copy(fontSize = 13.sp),
                    )
                }
            }
        }
    }
}

/**
 * Fills the available space with large padding and centers the given content; it is used by the
 * loading and empty states.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.large),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/** Index of the last timed line that has started at [positionMs], or -1 before the first one. */
fun activeLineIndex(starts: List<Long?>, positionMs: Long): Int {
    // Lines without a start time are skipped and do not stop the scan. The loop breaks at the
    // first timed start past the position, so it relies on start times rising in order.
    var active = -1
    for (i in starts.indices) {
        val start = starts[i] ?: continue
        // For example, starts [null, 0, 5000, null, 9000] at 6000 ms: index 1 and then 2 are
        // taken, 3 is skipped, and 9000 stops the loop, so the result is 2. Any position before 0,
        // or an empty list, returns -1.
        if (start <= positionMs) active = i else break
    }
    return active
}
