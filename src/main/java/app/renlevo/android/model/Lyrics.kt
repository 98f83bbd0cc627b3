package app.renlevo.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A full lyrics result.
 */
@Serializable
data class Lyrics(
    val trackTitle: String? = null,
    val artist: String? = null,
    val synced: Boolean = false,
    @SerialName("lines") val rawLines: List<LyricLine> = emptyList(),
    @SerialName("cueLines") val rawCueLines: List<LyricCueLine> = emptyList(),
    val offsetMs: Int = 0,
) {
    /** Lines with [offsetMs] applied. Cached. */
    val lines: List<LyricLine> by lazy {
        // Subtracting offsetMs moves lines earlier, and the result is clamped at zero. With
        // offsetMs 2000, a start of 1200 becomes 0 and 5000 becomes 3000. A null start stays null.
        if (offsetMs == 0) rawLines
        else rawLines.map { line ->
            line.copy(startMs = line.startMs?.let { (it - offsetMs).coerceAtLeast(0L) })
        }
    }

    /** Cue lines with [offsetMs] applied to every cue + line boundary. Cached. */
    val cueLines: List<LyricCueLine> by lazy {
        if (offsetMs == 0) rawCueLines
        else rawCueLines.map { line ->
            line.copy(
                startMs = line.startMs?.let { (it - offsetMs).coerceAtLeast(0) },
                endMs = line.endMs?.let { (it - offsetMs).coerceAtLeast(0) },
                cues = line.cues.map { cue ->
                    cue.copy(
                        startMs = (cue.startMs - offsetMs).coerceAtLeast(0),
                        endMs = cue.endMs?.let { (it - offsetMs).coerceAtLeast(0) },
                    )
                },
            )
        }
    }

    /**
     * Only rawLines is checked, so a result holding just cue lines counts as empty.
     */
    val isEmpty: Boolean get() = rawLines.isEmpty()

    /** True when every raw line has blank text (or there are no lines). */
    val hasNoWords: Boolean get() = rawLines.all { it.text.isBlank() }

    /** True when the title and artist, where present and non-blank, equal the
     *  expected ones, ignoring case. */
    fun matches(expectedArtist: String, expectedTitle: String): Boolean {
        // A missing or blank title or artist counts as a match.
        val titleOk = trackTitle.isNullOrBlank() || trackTitle.equals(expectedTitle, ignoreCase = true)
        val artistOk = artist.isNullOrBlank() || artist.equals(expectedArtist, ignoreCase = true)
        return titleOk && artistOk
    }

    /**
     * Cue lines with no cues do not count.
     */
    val hasWordTiming: Boolean get() = rawCueLines.any { it.cues.isNotEmpty() }

    /**
     * This matches each line's index field, not its position in the list. The first match wins,
     * and it returns null when nothing matches.
     */
    fun cueLineAt(index: Int): LyricCueLine? = cueLines.firstOrNull { it.index == index }

    companion object {
        /** Gap threshold for instrumental detection. */
        const val INSTRUMENTAL_GAP_THRESHOLD_MS: Long = 5_000L
    }
}
