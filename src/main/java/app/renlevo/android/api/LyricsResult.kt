package app.renlevo.android.api

import app.renlevo.android.model.Lyrics

/**
 * The outcome of a lyrics lookup: found, empty, or failed.
 */
sealed interface LyricsResult {
    /**
     * Only Found carries lyrics, so the lyrics property is null for both Empty and Failed.
     */
    data class Found(val value: Lyrics) : LyricsResult

    data object Empty : LyricsResult

    data object Failed : LyricsResult

    /** The found lyrics, or null for any other outcome. */
    val lyrics: Lyrics? get() = (this as? Found)?.value
}
