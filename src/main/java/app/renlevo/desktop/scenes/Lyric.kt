package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** A downloaded song whose lyrics hold what was searched for, with the [line] that does. */
data class Lyric(val track: Track, val line: String)
