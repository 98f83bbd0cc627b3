package app.renlevo.desktop.player

/** Small arithmetic of the engine's buffer and its deferred tasks. */
object BufferMath {
    /** Position buffered ahead: [positionMs] plus [cachedMs], held within [durationMs] when known. */
    fun bufferedPositionMs(positionMs: Long, cachedMs: Long, durationMs: Long): Long {
        val ahead = positionMs + cachedMs.coerceAtLeast(0L)
        return if (durationMs > 0L) ahead.coerceAtMost(durationMs) else ahead
    }

    /** True while a task captured at [generation] still belongs to the [current] one of an open engine. */
    fun isCurrent(generation: Int, current: Int, closed: Boolean): Boolean = !closed && generation == current
}
