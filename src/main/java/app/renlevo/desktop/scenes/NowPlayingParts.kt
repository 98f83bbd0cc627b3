package app.renlevo.desktop.scenes

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Replay30
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeMute
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.JumpInterval
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.SleepTimer
import app.renlevo.desktop.Typography
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.onPress
import kotlinx.coroutines.delay

/** What Now Playing shows beside the cover: nothing, the queue or the lyrics. */
enum class NowPlayingOverlay { NONE, QUEUE, LYRICS }

/** Space between neighbouring cover pages. */
internal val PageGap = 24.dp

/** Size of a rating star. */
internal val RatingStarSize = 20.dp

/** Corner radius of the Now Playing cover. */
internal val ArtworkCornerRadius = 8.dp

/** Space between neighbouring station covers while one is swiped. */
internal val CoverSwipeGap = 32.dp

/** Playback times as the seek bar shows them. */
object DurationFormatter {
    /** "m:ss", or "h:mm:ss" from an hour on; a negative time gets a leading minus (remaining time). */
    fun format(ms: Long): String {
        val sign = if (ms < 0L) "-" else ""
        val total = kotlin.math.abs(ms) / 1000L
        val hours = total / 3600L
        val minutes = (total % 3600L) / 60L
        val seconds = total % 60L
        return if (hours > 0L) {
            "%s%d:%02d:%02d".format(sign, hours, minutes, seconds)
        } else {
            "%s%d:%02d".format(sign, minutes, seconds)
        }
    }
}

/** The icons of the skip back and forward buttons. */
object SkipIcons {
    /** The icon showing [interval]; null when there is none for it. */
    fun forInterval(interval: JumpInterval, forward: Boolean): ImageVector? = when (interval) {
        JumpInterval.TEN -> if (forward) Icons.Filled.Forward10 else Icons.Filled.Replay10
        JumpInterval.THIRTY -> if (forward) Icons.Filled.Forward30 else Icons.Filled.Replay30
        else -> null
    }
}

/** The format of a track as its badge shows it: [label] such as "FLAC 24/96", [detail] for the tooltip. */
data class QualityBadgeInfo(val label: String, val detail: String?) {
    companion object {
        private val Lossless = setOf("flac", "alac", "wav", "aiff", "aif", "ape", "wv", "dsf", "dff")

        /** The badge of [track]; null when its format is not known. */
        fun fromTrack(track: Track): QualityBadgeInfo? {
            val format = track.suffix?.uppercase() ?: return null
            val lossless = track.suffix.lowercase() in Lossless
            val depth = track.bitDepth
            val rate = track.samplingRate
            val label = when {
                lossless && depth != null && rate != null -> "$format $depth/${formatRate(rate)}"
                !lossless && track.bitRate != null -> "$format ${track.bitRate}"
                else -> format
            }
            val detail = listOfNotNull(
                track.bitRate?.let { "$it kbps" },
                rate?.let { "${formatRate(it)} kHz" },
                depth?.let { "$it-bit" },
            ).joinToString(" · ").ifEmpty { null }
            return QualityBadgeInfo(label, detail)
        }

        /** 44100 → "44.1", 96000 → "96". */
        private fun formatRate(hz: Int): String {
            val khz = hz / 1000.0
            return if (khz == kotlin.math.floor(khz)) khz.toInt().toString() else "%.1f".format(khz)
        }
    }
}

/**
 * The format badge under the seek bar. [isOverride] marks a label that replaces the track's own
 * (a transcode); [highlight] tints it with the accent.
 */
@Composable
fun QualityBadge(label: String, detail: String?, isOverride: Boolean, highlight: Boolean) {
    val colors = AppTheme.colors
    val tint = if (highlight) colors.accent else colors.textSecondary
    WithTooltip(if (isOverride) listOfNotNull("Streamed as $label", detail).joinToString(" · ") else detail) {
        Text(
            label,
            modifier = Modifier.clip(RoundedCornerShape(4.dp)).border(1.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = tint,
            style = Typography.caption.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace),
            maxLines = 1,
        )
    }
}

/** The running sleep timer: the time left (or "End of track"); a press opens the sleep-timer menu. */
@Composable
fun SleepTimerChip(timer: SleepTimer) {
    val colors = AppTheme.colors
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(timer.endsAtMillis) {
        while (timer.endsAtMillis != null) {
            now = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    val text = timer.endsAtMillis?.let { formatDuration(it - now) } ?: "End of track"
    WithTooltip("Sleep Timer") {
        MenuButton(timer.menuItems) {
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(colors.surfaceElevated).padding(horizontal = 8.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Bedtime, contentDescription = "Sleep Timer", tint = colors.accent, modifier = Modifier.size(12.dp))
                Text(text, color = colors.textPrimary, style = Typography.caption, maxLines = 1)
            }
        }
    }
}

/** The time at the end of the seek bar: remaining or total, as [mode] says; a press switches. */
@Composable
fun RemainingTimeLabel(
    mode: TimeDisplayMode,
    positionMs: Long,
    durationMs: Long,
    style: TextStyle,
    color: Color,
    onToggle: () -> Unit,
) {
    WithTooltip(mode.description) {
        Text(
            DurationFormatter.format(mode.displayValue(positionMs, durationMs)),
            modifier = Modifier.onPress(onToggle),
            color = color,
            style = style,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** A scrollbar along the right edge of the box, for [state]. */
@Composable
fun BoxScope.ScrollIndicator(state: ScrollState) {
    VerticalScrollbar(rememberScrollbarAdapter(state), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
}

/** [text] centred over a cover, on a dark wash. */
@Composable
fun TextLines(text: String, modifier: Modifier) {
    Box(modifier.background(Color.Black.copy(alpha = 0.45f)).padding(16.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White, style = Typography.body, textAlign = TextAlign.Center)
    }
}

/** The main line of the radio screen: the artist of the song on air, else "Live radio". */
object ListenerLabels {
    fun label(artist: String?): String = artist?.takeIf { it.isNotBlank() } ?: "Live radio"
}

/** The speaker icon for [volume]: muted at 0, low below one half, else loud. */
fun volumeIcon(volume: Float): ImageVector = when {
    volume <= 0f -> Icons.Filled.VolumeMute
    volume < 0.5f -> Icons.Filled.VolumeDown
    else -> Icons.Filled.VolumeUp
}
