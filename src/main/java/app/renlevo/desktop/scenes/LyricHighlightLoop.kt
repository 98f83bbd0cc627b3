package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.withFrameMillis
import app.renlevo.android.model.KaraokeMode
import app.renlevo.android.model.LyricTiming
import app.renlevo.android.model.Lyrics
import kotlinx.coroutines.delay

// Keeps the active lyric line and the playback position in sync with the player,
// on a fixed interval when a timing applies and otherwise on every frame.
@Composable
internal fun LyricHighlightLoop(
    enabled: Boolean,
    karaokeMode: KaraokeMode,
    positionMs: () -> Long,
    lineStarts: List<Long>,
    lyrics: Lyrics,
    lineIndexState: MutableIntState,
    positionState: MutableLongState,
) {
    // The loop restarts when enabled, karaokeMode or lineStarts change.
    LaunchedEffect(enabled, karaokeMode, lineStarts) {
        // When a timing applies, this loop never returns, so the per-frame loop below runs only
        // when timingFor gives null.
        LyricTiming.timingFor(enabled, wordByWord = karaokeMode == KaraokeMode.WORD_BY_WORD)?.let { interval ->
            // With a fixed interval the position is only tracked while the current line is blank.
            while (true) {
                val position = positionMs()
                val index = activeLineIndex(lineStarts, position)
                if (index != lineIndexState.intValue) lineIndexState.intValue = index
                // A negative index has no line to check, so the position is left unchanged.
                if (index >= 0 && lyrics.lines[index].text.isBlank()) {
                    positionState.longValue = position
                }
                delay(interval)
            }
        }
        while (true) {
            // Suspends until the next frame so the loop samples once per frame instead of
            // spinning.
            withFrameMillis { }
            val position = positionMs()
            val index = activeLineIndex(lineStarts, position)
            // Writes happen only when a value differs from the stored one.
            if (index != lineIndexState.intValue) {
                lineIndexState.intValue = index
            }
            if (position != positionState.longValue) {
                positionState.longValue = position
            }
        }
    }
}
