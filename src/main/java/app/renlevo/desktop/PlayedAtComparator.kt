package app.renlevo.desktop

import app.renlevo.desktop.data.RecordedPlay

/** Newest first. */
class PlayedAtComparator : Comparator<RecordedPlay> {
    /**
     * Passing b before a reverses the natural order; equal timestamps give 0.
     */
    override fun compare(a: RecordedPlay, b: RecordedPlay): Int =
        compareValues(b.playedAtMs, a.playedAtMs)
}
