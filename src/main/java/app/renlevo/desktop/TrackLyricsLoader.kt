/*
 * Passes lyric lookup for a track straight to the context and returns whatever it yields.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Track

/** Loads lyrics for [t]. */
class TrackLyricsLoader(private val context: AppContext) {
    suspend fun runSuspend(t: Track): Lyrics = context.fetchLyrics(t)
}
