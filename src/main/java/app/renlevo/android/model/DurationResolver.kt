package app.renlevo.android.model

/** Which length of a song to show. */
object DurationResolver {
    /** The engine's measured length when it has one, else the length the server gave. */
    fun effectiveSeconds(engineSeconds: Double, metadataSeconds: Double): Double =
        if (engineSeconds > 0.0) engineSeconds else metadataSeconds.coerceAtLeast(0.0)
}
