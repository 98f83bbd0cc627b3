package app.renlevo.desktop

import app.renlevo.desktop.data.RecordedPlay

import kotlin.comparisons.compareValues

/** Newest first. */
class PlayedAtComparator : Comparator<RecordedPlay> {
    /**
     * Passing b before a reverses the natural order; equal timestamps give 0.
     * Arguments are swapped, so later plays sort first: playedAtMs 200 before 100.
     */
    override fun compare(a: RecordedPlay, b: RecordedPlay) = compareValues(b.playedAtMs, a.playedAtMs)
}
