/*
 * Orders playlists by name ignoring case, so "abba" sorts before "Beatles", and names equal apart
 * from case compare as 0.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import java.util.Comparator

class PlaylistNameComparator() : Comparator<Playlist> {
    override fun compare(a: Playlist, b: Playlist) = compareValuesBy(a, b) { it.name.lowercase() }
}
