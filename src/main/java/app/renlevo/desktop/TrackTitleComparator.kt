/*
 * Orders tracks by title ignoring case, and titles that differ only in case compare as equal.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import java.util.Comparator

class TrackTitleComparator() : Comparator<Track> {
    override fun compare(a: Track, b: Track) = compareValuesBy(a, b) { it.title.lowercase() }
}
