package app.renlevo.android.model

/**
 * libVLC reports the time in coarse steps; between two steps the position is carried on by the
 * wall clock, at most [maxCarryMs] past the last reading, and it does not run backwards by less
 * than [seekThresholdMs] (a real jump back is a seek and is shown as it is).
 */
class PositionSmoother(
    private val maxCarryMs: Long = 1000L,
    private val seekThresholdMs: Long = 1000L,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private var lastRawMs = -1L
    private var lastRawAtMs = 0L
    private var lastShownMs = 0L

    fun smooth(rawMs: Long, isPlaying: Boolean): Long {
        val now = clock()
        if (rawMs != lastRawMs) {
            lastRawMs = rawMs
            lastRawAtMs = now
        }
        val carried = if (isPlaying) rawMs + (now - lastRawAtMs).coerceIn(0L, maxCarryMs) else rawMs
        val shown = if (isPlaying && carried < lastShownMs && lastShownMs - carried < seekThresholdMs) lastShownMs else carried
        lastShownMs = shown
        return shown
    }
}
