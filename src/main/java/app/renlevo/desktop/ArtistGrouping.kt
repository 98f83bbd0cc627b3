/*
 * Lets Kotlin grouping operations such as eachCount group recorded plays by their artist.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.RecordedPlay

import kotlin.collections.Grouping

class ArtistGrouping(private val source: Iterable<RecordedPlay>) : Grouping<RecordedPlay, String> {
    override fun sourceIterator() = source.iterator()
    /**
     * A play with a null artist throws NullPointerException while grouping.
     */
    override fun keyOf(element: RecordedPlay): String = element.artist!!
}
