/*
 * Renders a cross-device resume card from a NowPlaying snapshot: a device header with platform
 * badge and live-status dot, the track title and artist, a progress bar, and "Continue here" and
 * hide actions. ContinueCard derives the paused flag and the duration in milliseconds, then hands
 * the device name to DeviceBadge, the flag to LiveDot, and position, duration, status and server
 * time to ProgressLine. DeviceBadge and ProgressLine get the platform and the bar fraction from
 * PlatformBadges. Platform logos are loaded once per platform and remembered across
 * recompositions.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Speaker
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.NowPlaying
import app.renlevo.android.model.PlatformBadges
import app.renlevo.android.model.PlatformBadges.PlatformKind
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopLocals
import app.renlevo.desktop.onPress
import kotlinx.coroutines.delay

/*
 * Cross-device resume card: shows what another device is playing, with a live
 * "Playing now" / "Paused" status and actions to continue here or hide the card.
 */
@Composable
fun ContinueCard(
    nowPlaying: NowPlaying,
    nowMillis: Long,
    onContinue: () -> Unit,
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
    coverArt: (@Composable (coverArtId: String?, modifier: Modifier) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // The match ignores case, so "Paused" and "PAUSED" both show the paused text and gray dot; any
    // other value shows "Playing now". The progress bar decides liveness separately, through
    // PlatformBadges.isLive.
    val paused = nowPlaying.status.equals("paused", ignoreCase = true)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.cardRadius()))
            .background(colors.cardBackground())
            .border(
                width = 1.dp,
                color = colors.accent.copy(alpha = 0.28f),
                shape = RoundedCornerShape(AppShapes.cardRadius()),
            )
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a coverArt slot no image or placeholder is drawn, and the text column starts at
        // the card's left padding. The id is passed on even when null, leaving the slot to handle
        // a missing cover.
        if (coverArt != null) {
            coverArt(
                nowPlaying.track.coverArtId,
                Modifier.size(38.dp).clip(RoundedCornerShape(7.dp)),
            )
        }
        // Weight 1 gives this column all width left after the cover and the action row, which
        // keeps the actions pinned to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The badge receives the raw name, possibly null, while the label beside it
                // substitutes "Another device".
                DeviceBadge(nowPlaying.deviceName)
                Text(
                    text = nowPlaying.deviceName ?: "Another device",
                    color = colors.textAccent,
                    maxLines = 1,
                    style = AppTypography.caption,
                )
                LiveDot(paused = paused)
                Text(
                    text = if (paused) "Paused" else "Playing now",
                    color = colors.textSecondary,
                    maxLines = 1,
                    style = AppTypography.caption,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = nowPlaying.track.title,
                    color = colors.textPrimary,
                    style = AppTypography.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null, empty or whitespace-only artist drops both the separator dot and the
                // artist text, so the title is never followed by a bare "·".
                val artist = nowPlaying.track.artist?.takeIf { it.isNotBlank() }
                if (artist != null) {
                    Text(text = "·", color = colors.textMuted, style = AppTypography.caption)
                    Text(
                        text = artist,
                        color = colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = AppTypography.caption,
                    )
                }
            }
            // Server-interpolated playhead under the title.
            val position = nowPlaying.position ?: 0L
            // The track duration is in seconds, so 215 becomes 215000 ms; a missing duration
            // becomes 0, and ProgressLine then draws nothing.
            val durationMs = (nowPlaying.track.duration ?: 0) * 1000L
            ProgressLine(position, durationMs, nowMillis, nowPlaying.status)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.gapSmall),
        ) {
            // The modifier order matters: clip and background make a pill, and because onPress
            // comes before padding, the whole padded pill responds to presses.
            Text(
                text = "Continue here",
                color = colors.onAccent,
                style = AppTypography.label,
                maxLines = 1,
                modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(colors.accent).onPress(
                    onContinue,
                ).padding(horizontal = 14.dp, vertical = 7.dp),
            )
            // A 24dp circular press target with 5dp padding leaves a 14dp glyph, so the hit area
            // is larger than the visible icon.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Hide",
                tint = colors.textSecondary,
                modifier = Modifier.size(24.dp).clip(RoundedCornerShape(50)).onPress(
                    onHide,
                ).padding(5.dp),
            )
        }
    }
}

/** Remote-device platform badge: Apple/Android/Linux logo, else a speaker. */
@Composable
private fun DeviceBadge(name: String?) {
    // A null or unrecognised name falls through to the speaker icon whenever badgePainter returns
    // null.
    val platform = PlatformBadges.platformFor(name)
    val painter = badgePainter(platform)
    if (painter != null) {
        // Logo color is baked into the gray SVG — drawn as-is, never tinted.
        Image(painter = painter, contentDescription = null, modifier = Modifier.size(11.dp))
    } else {
        Icon(
            imageVector = Icons.Filled.Speaker,
            contentDescription = null,
            tint = idleColor,
            modifier = Modifier.size(11.dp),
        )
    }
}

/** Platform logo painter (gray SVG) for badges; null when there is none or it fails to load. */
@Composable
private fun badgePainter(platform: PlatformKind): Painter? {
    // Density is read here because the remember calculation is not composable and cannot read
    // composition locals itself.
    val density = LocalDensityCompat()
    return remember(platform) {
        // Only the three named platforms have an asset; any other kind returns null straight from
        // the remember block, without touching resources.
        val asset = when (platform) {
            PlatformKind.APPLE -> "apple-logo-gray.svg"
            PlatformKind.ANDROID -> "android-robot-gray.svg"
            PlatformKind.LINUX -> "tux-gray.svg"
            else -> null
        } ?: return@remember null
        // A missing resource yields null through the safe call, and a parse failure is caught, so
        // both cases end in the speaker fallback. The stream is closed by use either way.
        runCatching {
            EmptyHolder::class.java.getResourceAsStream("/badges/$asset")
                ?.use { loadSvgPainter(it, density) }
        }.getOrNull()
    }
}

/**
 * Composable wrapper that reads the current LocalDensity for badgePainter.
 */
@Composable
private fun LocalDensityCompat(): Density = LocalDensity.current

@Composable
private fun LiveDot(paused: Boolean) {
    // The transition runs even when the dot is still; its alpha value is then simply ignored. With
    // a 900 ms linear tween reversing, opacity goes 0.35 to 1 and back every 1.8 s.
    val pulse = rememberInfiniteTransition()
    val alpha by pulse.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
    )
    // No pulse while paused or when the compact-layout flag is set.
    val still = paused || DesktopLocals.compactLayout.current
    // Opacity depends on the still flag, colour only on paused, so in compact layout a playing dot
    // is green at full opacity.
    Box(
        modifier = Modifier
            .size(6.dp)
            .alpha(if (still) 1f else alpha)
            .clip(RoundedCornerShape(50))
            .background(if (paused) idleColor else liveColor),
    )
}

/**
 * Gray for a paused or unknown state; green for the live dot.
 */
private val idleColor = Color(0xFF98989F)
private val liveColor = Color(0xFF34C759)

/**
 * Playhead under the title: while live it ticks locally from the last server
 * anchor; nothing is drawn without a duration. The position math lives in
 * PlatformBadges.
 */
@Composable
private fun ProgressLine(
    position: Long,
    durationMs: Long,
    nowMillis: Long,
    status: String?,
) {
    val colors = AppTheme.colors
    // This returns before any state is remembered, so a track without a known duration shows no
    // bar at all.
    if (durationMs <= 0L) return
    val live = PlatformBadges.isLive(status)
    // Re-anchor local time on every server tick and advance once per second
    // while live so the bar keeps moving between anchors.
    var localAnchor by remember { mutableStateOf(nowMillis) }
    // Keying on both values restarts the effect whenever a new server time arrives or liveness
    // flips, cancelling the previous loop. When not live it sets the anchor once and ends. When
    // live, each one-second write to the state triggers recomposition and a fresh fraction.
    LaunchedEffect(nowMillis, live) {
        localAnchor = System.currentTimeMillis()
        while (live) {
            delay(1_000L)
            localAnchor = System.currentTimeMillis()
        }
    }
    // A null result from PlatformBadges becomes 0, leaving an empty track rather than hiding the
    // bar.
    val fraction = PlatformBadges.progressFraction(
        position, durationMs, status, nowMillis, localAnchor,
    ) ?: 0f

    // The outer box is the faint full-length track; it ends 24dp short of the column's right edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 24.dp)
            .height(3.dp)
            .clip(RoundedCornerShape(50))
            .background(colors.textSecondary.copy(alpha = 0.22f)),
    ) {
        // The accent fill takes the fraction of the track's width, so 0.5 covers half the track.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(3.dp)
                .clip(RoundedCornerShape(50))
                .background(colors.accent),
        )
    }
}
