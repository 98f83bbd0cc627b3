/*
 * Pairs a title with detail text for a smart playlist's empty state.
 */
package app.renlevo.desktop.scenes

data class SmartPlaylistEmptyState(val title: String, val detail: String)
