/*
 * Orders artists by name case-insensitively, lowercasing with the root locale so results ignore
 * the default locale.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Artist
import java.util.Locale
import kotlin.comparisons.compareValues

class ArtistNameComparator : Comparator<Artist> {
    override fun compare(a: Artist, b: Artist): Int =
        compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
