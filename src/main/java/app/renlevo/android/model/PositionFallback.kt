package app.renlevo.android.model

/** Where to show the playhead when the engine holds nothing. */
object PositionFallback {
    /** The engine's position while it has media loaded, else the last one shown. */
    fun resolve(engineLoaded: Boolean, enginePositionMs: Long, lastShownMs: Long): Long =
        if (engineLoaded) enginePositionMs.coerceAtLeast(0L) else lastShownMs
}
