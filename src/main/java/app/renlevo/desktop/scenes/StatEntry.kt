/*
 * One named entry with an optional subtitle and a play count.
 */
package app.renlevo.desktop.scenes

data class StatEntry(val name: String, val subtitle: String?, val plays: Int)
